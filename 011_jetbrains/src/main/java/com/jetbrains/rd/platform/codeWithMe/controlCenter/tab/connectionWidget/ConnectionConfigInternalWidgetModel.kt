/*
 * Holds the reactive model behind a connection-configuration widget: editable duration settings
 * for ping delays and connection timing, plus read-only text for ping latency, wire connection
 * status and transport speed. Construction first copies saved values from componentState into the
 * duration properties, then subscribes those properties so later edits write back to
 * componentState, then starts the UI delay processor. A direct ping delay edit is halved into a
 * one-side delay, which goes to the current session's transport delay controller and to secondary
 * wires as they connect, but only while the widget service reports enabled. Wire statistics
 * polling and the proxy-state subscription are started separately by callers with their own
 * lifetimes.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.config.connection.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionPropertyFactory
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigDurationStateProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsPresentationUtil
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsRegistryService
import com.jetbrains.rd.platform.codeWithMe.wire.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.wire.registry.entries.WireStorage
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * Subclasses supply the persisted state and the ping and wire sources; all of these are read while
 * this base class is still being constructed.
 */
@ApiStatus.Internal
@Suppress("DuplicatedCode")
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project
) {
  /**
   * Source of saved values in applyValuesFromState and target of write-backs in
   * updateStatePropertyOnChange, so it must already be usable during base-class construction,
   * before any subclass initializer runs.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Called once while the info properties below are built; each emitted value is a millisecond
   * count, which delayPresentation formats.
   */
  abstract fun getDirectPings(project: Project): IPropertyView<Int>
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  /**
   * Read once to build the wire status and again on every one-side delay change, to look up the
   * current session's transport.
   */
  abstract fun getWireStorage(): WireStorage

  /** Whether the connection configuration widget is enabled */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  // /////////////////////////////////////////////////////////////////////////
  // region Ping related properties
  // This is an info property: displays the direct ping delay
  val pingsDirectProperty: IProperty<String> = Property("")
    .apply {
      // For the whole lifetime, every new direct ping value is turned into padded text and stored
      // in this property.
      getDirectPings(project)
        .flowInto(lifetime, this) { delayPresentation(it) }
    }

  // This is an info property: displays the UI ping delay
  val pingUiProperty: IProperty<String> = Property("")
    .apply {
      getUiPings(project)
        .flowInto(lifetime, this) { delayPresentation(it) }
    }

  // One side of the direct ping delay: half of the configured delay
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Edits that toKotlinDurationOrNull cannot turn into a Duration are dropped, so the one-side
   * delay keeps its previous value.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-535552020 - (-29379).toChar().code, 535552020 + (-30245).toChar().code, 100415799807356L.toInt()),
    initialUnit = DurationUnit.MILLISECONDS,
    onChange = {
      it.toKotlinDurationOrNull()?.let {
        // For example, 200 ms entered here becomes a one-side delay of 100 ms.
        onDirectPingDelayChanged(it)
      }
    }
  )

  /**
   * Unlike the direct delay, the UI delay goes to the UI processor unchanged, without halving.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-535552020 - (-29376).toChar().code, 535552020 + 18647, 100415799807356L.toInt()),
    initialUnit = DurationUnit.MILLISECONDS,
    onChange = {
      it.toKotlinDurationOrNull()?.let {
        onUiPingDelayChanged(it)
      }
    }
  )

  /** Ping delay properties */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty
  )
  // end region Ping related properties
  // /////////////////////////////////////////////////////////////////////////


  // /////////////////////////////////////////////////////////////////////////
  // Internet connection section region
  // This is an info property: displays wire transport speed
  val transportSpeedStateProperty: IProperty<String> = Property("")

  // This is an info property: displays wire transport connection status
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectionStatus.INITIAL.toString())
    .apply {
      // The wire is looked up by the current client session's id; if no entry exists, the error is
      // logged and the status stays at its initial text.
      val wireStorage = getWireStorage()
      // primary wire connection
      val primaryWire = wireStorage.getEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (primaryWire == null) {
        logger.error(decryptString(-535552020 - (-29377).toChar().code, -535552020 - (-30216).toChar().code, 100415799807356L.toInt()))
        // Returning here also skips the secondary-wire subscriptions below, so no one-side delay
        // reaches any wire on this path.
        return@apply
      }
      // From here on, the status text follows every connection-state change of the primary wire.
      primaryWire.session.wireScheduler.
      connectionState.flowInto(lifetime, this) { it.toString() }

      // secondary wires
      wireStorage.allEntries.forEach { secondWire ->
        secondWire.session.wireScheduler.connected.advise(lifetime) { secondWireConnected ->
          // Apply the one-side ping delay to a secondary wire once it is connected
          if (!secondWireConnected) return@advise
          // The service flag is read again at each connect event, so a wire that connects while
          // the widget is disabled gets no delay.
          service<ConnectionConfigurationWidgetService>().isEnabled
            || return@advise
          // If a wire has no transport connection yet, nothing is set, and the wire only gets the
          // delay on a later connect event.
          secondWire.session.wireScheduler.transportConnection?.delayController?.let { delayController ->
            delayController.setDelay(delayPingDirectOneSideProperty.value)
          }
        }
      }
    }

  /**
   * Copies each broadcast enabled state into enabledProperty; the advise in init then writes that
   * value back to the widget service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(
      lifetime,
      ConnectionConfigurationWidgetInternalListener.TOPIC,
      object : ConnectionConfigurationWidgetInternalListener {
        private val traceMessagePrefix = xorDecode("", 50, intArrayOf(120, 88, 116, 114, 40, 122, 117))

        override fun onStateChanged(state: Boolean) {
          // The check keeps the trace string from being built when trace logging is off.
          if (logger.isTraceEnabled) logger.trace(traceMessagePrefix + state)
          enabledProperty.set(state)
        }
      }
    )
  }

  /**
   * Each call starts its own polling loop, which stops once the coroutine is no longer active
   * under the given lifetime; the text is computed inside the UI child.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      // This job queries wire speed statistics and updates the info property.
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().getRegisteredWires()))
        }
        // Delay for the next update
        delay(500)
      }
    }
  }

  /**
   * Only properties that differ from their defaults are reset, covering the ping delays and
   * whatever connectionConfigProperties returns.
   */
  open fun resetConfiguration() {
    for (property in _allConfigProperties) {
      if (property.isDefault) continue
      property.reset()
    }
  }

  /**
   * Subclasses may override this, and resetConfiguration picks up the override because
   * _allConfigProperties reads this getter each time.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * A new array is built on each access, ping delays first.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties


  /** Idle timeout of the connection. */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty
    by lazy {
      // Only entries that convert to a Duration are passed to ConnectionSettings.
      ConnectionPropertyFactory.createDurationProperty(
        lifetime,
        ConnectionSettings.idleTimeoutSetting
      ) { entry ->
        entry.toKotlinDurationOrNull()?.let {
          ConnectionSettings.applyIdleTimeout(it)
        }
      }
    }

  /** Interval between pings */
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    // Same pattern as the idle timeout: a valid entry is applied through
    // ConnectionSettings.applyPingsInterval.
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionSettings.pingsIntervalSetting
    ) { entry ->
      entry.toKotlinDurationOrNull()?.let {
        ConnectionSettings.applyPingsInterval(it)
      }
    }
  }

  /** Connection transport remains valid for this delay period if its connection is lost. */
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty
    by lazy {
      // Same pattern again, applied through applyTransportLifetimeTerminationDelay.
      ConnectionPropertyFactory.createDurationProperty(
        lifetime,
        ConnectionSettings.transportLifetimeTerminationDelaySetting
      ) { entry ->
        entry.toKotlinDurationOrNull()?.let {
          ConnectionSettings.applyTransportLifetimeTerminationDelay(it)
        }
      }
    }
  /**
   * Building this array forces all three lazy properties above, so they exist before init runs and
   * before applyValuesFromState touches them.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )
  // endregion Internet connection section
  // ///////////////////////////////////////////////////////////////////////////

  /** Applies the configured UI ping delay. */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * Kotlin runs this block after every initializer above it, so all properties and
   * uiThreadDelayProcessor already exist here.
   */
  init {
    // Saved values are loaded before the write-back subscriptions exist, so this loading step
    // cannot pass back through updateStatePropertyOnChange.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()

    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // Persists each change of enabledProperty into the widget service, whether it comes from the
    // proxy listener or from elsewhere.
    enabledProperty.adviseNotNull(lifetime) { newValue ->
      service<ConnectionConfigurationWidgetService>().isEnabled = newValue
    }

    // On every one-side delay change, the current session's transport is looked up again; with no
    // transport the change is only logged.
    delayPingDirectOneSideProperty.advise(lifetime) { newDelay ->
      val transportConnection = getWireStorage().getTransportConnection(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (transportConnection == null) {
        logger.info(decryptString(556654290 - (-9807).toChar().code, 556654290 - (-20775).toChar().code, 69359983483631L.toInt()))
        return@advise
      }
      // While the service is disabled, the new delay is not applied to the transport.
      if (service<ConnectionConfigurationWidgetService>().isEnabled) transportConnection.delayController.setDelay(newDelay)
    }
  }

  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(
      lifetime,
      componentState.transportLifetimeTerminationDelay
    )
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(
      componentState.transportLifetimeTerminationDelay
    )
  }

  /**
   * Duration division keeps fractions, for example 301 ms becomes 150.5 ms.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    // Each direction gets half of the configured delay
    delayPingDirectOneSideProperty.set(delay / 2)
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Values of 1000 or more are shown in seconds (1500 becomes 1.5 before formatting) and padded to
   * 5 characters; smaller values stay as integers padded to 4, for example 42 becomes "  42"; each
   * branch then adds its own suffix.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (valueMs >= 1000)
      (valueMs / 1000.0)
        .run { decryptString(-694146720 - (-18200).toChar().code, -694146720 - (-5327).toChar().code, 27817808965541L.toInt()).format(this) }
        .padStart(5) + decryptString(-694146720 - (-18206).toChar().code, 694146720 + (-16188).toChar().code, 27817808965541L.toInt())
    else
      valueMs.toString()
        .padStart(4) + decryptString(-694146720 - (-18201).toChar().code, -694277790 + (-4633).toChar().code, 27817808965541L.toInt())
  }

  companion object {
    // Key cycle used to decode the string table segments
    private val SEGMENT_KEYS = intArrayOf(71, 15, 59, 89, 60, 36, 27)

    // Maps the first encoded char of a string to its key offset
    private val SUBSTITUTION_TABLE = intArrayOf(
      183, 86, 100, 18, 160, 247, 65, 87, 201, 90, 248, 46, 101, 70, 234, 32,
      221, 135, 253, 60, 14, 254, 138, 212, 136, 229, 116, 26, 223, 236, 146, 28,
      80, 246, 84, 98, 193, 53, 126, 242, 152, 240, 205, 200, 97, 125, 118, 159,
      197, 196, 191, 174, 194, 129, 192, 185, 161, 186, 11, 173, 31, 57, 29, 231,
      105, 184, 131, 7, 69, 42, 39, 114, 252, 95, 169, 204, 143, 75, 250, 22,
      238, 189, 37, 210, 195, 168, 133, 117, 109, 255, 162, 1, 91, 208, 62, 209,
      147, 182, 127, 245, 112, 73, 149, 34, 239, 123, 172, 61, 142, 104, 141, 5,
      85, 122, 25, 202, 2, 207, 3, 59, 164, 50, 8, 20, 72, 94, 103, 19,
      78, 227, 38, 137, 237, 134, 74, 232, 58, 140, 66, 206, 175, 216, 145, 180,
      99, 36, 47, 16, 4, 167, 108, 49, 128, 113, 190, 9, 188, 44, 130, 56,
      217, 211, 35, 171, 176, 33, 225, 154, 224, 155, 214, 89, 144, 51, 139, 177,
      17, 220, 106, 213, 157, 67, 52, 64, 107, 158, 187, 241, 230, 83, 41, 151,
      226, 150, 218, 219, 251, 249, 203, 96, 6, 30, 88, 13, 55, 43, 179, 165,
      120, 79, 115, 170, 235, 21, 111, 82, 199, 233, 119, 228, 24, 102, 27, 77,
      148, 166, 222, 48, 215, 71, 93, 121, 153, 54, 76, 243, 110, 15, 23, 63,
      40, 163, 244, 0, 10, 181, 81, 132, 156, 198, 45, 124, 68, 12, 92, 178
    )

    // Encoded string constants and the cache of their decoded forms
    private val encodedStrings: Array<String> = ArrayList<String>(27).also {
      // Built once when the companion is initialized; the capacity of 27 matches the size of the
      // decodedStrings cache.
      decodeSegments("", 8, 55, it)
      decodeSegments("", 13, 33, it)
    }.toTypedArray()
    /**
     * Fills lazily; each slot is written on the first decryptString call for that index and reused
     * afterwards.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    private val logger = logger<Companion>()

    /**
     * Keeps DurationUnit.entries order and drops only the nanosecond and microsecond units.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter {
      it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS
    }

    private fun xorDecode(encoded: String, seed: Int, keys: IntArray): String {
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        // Each character is XORed with seed XOR the key at position i modulo 7, so the same seed
        // gives a different mask at each position.
        chars[i] = (chars[i].code xor (seed xor keys[i % 7])).toChar()
      }
      return String(chars).intern()
    }

    // Splits a blob into length-prefixed segments, the first length being given
    private fun decodeSegments(blob: String, firstLength: Int, seed: Int, target: MutableList<String>) {
      // The first segment takes firstLength chars; after it, one char whose code is the next
      // length sits before each segment, for example firstLength 8 takes chars 0 to 7, char 8
      // gives n, and chars 9 to 8+n follow.
      var start = 0
      var length = firstLength
      while (true) {
        target += xorDecode(blob.substring(start, start + length), seed, SEGMENT_KEYS)
        start += length
        if (start >= blob.length) return
        length = blob[start].code
        start++
      }
    }

    private fun decryptString(selector: Int, keyMaterial: Int, seed: Int): String {
      // Only the low 16 bits are kept, and the result must fall below 27 to index both arrays.
      val index = (selector xor seed xor 0x5fd6) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index].toCharArray()
      // The low byte of the first stored character selects the offset, so the same key material
      // gives different keys for different entries.
      val offset = SUBSTITUTION_TABLE[chars[0].code and 0xff]
      val mixed = keyMaterial xor seed
      // The even and odd keys come from the low and high bytes of mixed minus the offset, wrapped
      // into 0–255; for example a low byte of 10 with offset 20 gives -10, which becomes 246.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and XORs in the char just produced, so each key
          // depends on the previous output at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty
  ) {
    // The numeric value is stored as text, then the unit is set.
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty
  ) {
    // Text that does not parse as a Long is saved as 0, for example "abc" is saved as 0L.
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }
}
