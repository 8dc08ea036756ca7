/*
 * Backs a connection-settings widget with reactive properties: ping latency text, wire connection
 * state and transport speed for display, plus duration properties whose edits are saved into
 * componentState and pushed to shared timeouts, the wire's ping delay or a UI delay processor.
 * Construction loads stored values into the duration properties, then installs the write-back
 * subscriptions, starts the delay processor and links enabledProperty to the widget service.
 * Callers then start optional work through subscribeOnProxyState and startWireStatsUpdater, each
 * bound to the lifetime it is given. Subclasses supply the wire storage, stored state and ping
 * sources, which the base constructor already reads. Companion helpers look up label and log
 * strings in tables and cache them on first use.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.config.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.client.cache.WireEntry
import com.intellij.platform.split.connection.property.wire.storage.WireStorage
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  /**
   * Seeded once from the service at construction; later changes flow back to the service through
   * the advise in the init block, and debug-mode bus events set it in subscribeOnProxyState.
   */
  val enabledProperty: IProperty<Boolean> =
    Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  /**
   * Both ping views map integer milliseconds from the subclass source to display text through
   * delayPresentation, on the UI side, for as long as the model lifetime lasts.
   */
  val pingsDirectProperty: IPropertyView<String> = getDirectPings(project).mapIntoUiProperty(lifetime) { delayPresentation(it) }

  val pingUiProperty: IPropertyView<String> = getUiPings(project).mapIntoUiProperty(lifetime) { delayPresentation(it) }

  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * Edited text is parsed by toKotlinDurationOrNull and unparsable input is ignored; a valid
   * duration reaches the wire through delayPingDirectOneSideProperty and its advise in the init
   * block.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime = lifetime,
    additionalDescription = decode(956155650 - 2473, 956155650 + 14141, 52011097799541L.toInt()),
    defaultUnit = DurationUnit.MILLISECONDS,
  ) {
    it.toKotlinDurationOrNull()?.onDirectPingDelayChanged()
  }

  /**
   * A valid duration here goes to uiThreadDelayProcessor instead of the wire.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime = lifetime,
    additionalDescription = decode(956155650 - 2472, -956155650 - 5374, 52011097799541L.toInt()),
    defaultUnit = DurationUnit.MILLISECONDS,
  ) {
    it.toKotlinDurationOrNull()?.onUiPingDelayChanged()
  }

  /**
   * Kept apart from the overridable connection list so resetConfiguration still covers both ping
   * delays when a subclass replaces getConnectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty,
  )

  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * Test mode and a missing wire for the current client both yield a fixed disconnected value that
   * never changes; only a found wire gives a live view of its handle state.
   */
  val wireConnectionStateProperty: IPropertyView<String> = run {
    val testMode = ConnectionConfigurationWidgetService.isTestMode()
    val storage = wireStorage
    val wire = storage.find(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (testMode) {
      return@run Property(ConnectingState.disconnected.toString())
    }
    if (wire == null) {
      logger.error(decode(956155650 - 2471, 956155650 - 13047, 52011097799541L.toInt()))
      return@run Property(ConnectingState.disconnected.toString())
    }

    // Every entry present in storage at this point gets a connected listener, so a link that
    // connects can receive the current direct ping delay.
    storage.all.forEach { wireEntry ->
      wireEntry.provider.handle.connected.advise(lifetime) { connected ->
        wireConnectionStateChanged(wireEntry, connected)
      }
    }

    wire.provider.handle.state.mapIntoUiProperty(lifetime) { it.toString() }
  }

  /**
   * Although lazy, these three are created during construction, because the
   * _connectionConfigProperties initializer further down reads them.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      initialValueMillis = ConnectionTimeouts.ConnectionSettings.connectionIdleTimeout,
      onDurationChanged = { it.toKotlinDurationOrNull()?.connectionIdleTimeoutChanged() }
    )
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      initialValueMillis = ConnectionTimeouts.ConnectionSettings.pingsInterval,
      onDurationChanged = { it.toKotlinDurationOrNull()?.pingsIntervalChanged() }
    )
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime = lifetime,
      initialValueMillis = ConnectionTimeouts.ConnectionSettings.transportLifetimeTerminationDelay,
      onDurationChanged = { it.toKotlinDurationOrNull()?.transportLifetimeTerminationDelayChanged() }
    )
  }

  open fun getConnectionConfigProperties(): Array<ConnectionConfigProperty<*>> = _connectionConfigProperties

  /**
   * A getter, so it is rebuilt on each read and picks up an overriding
   * getConnectionConfigProperties.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + getConnectionConfigProperties()

  /**
   * @param lifetime lifetime which will terminate internal subscription
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    // Listens on the application message bus; the subscription ends with the given lifetime, not
    // the model lifetime.
    val connectionBus = application.messageBus

    connectionBus.subscribe(
      lifetime,
      ConnectionConfigurationWidgetInternalListener.TOPIC,
      object : ConnectionConfigurationWidgetInternalListener {
        private val tracePrefix = xorDecode("", 8, intArrayOf(126, 51, 101, 66, 124, 27, 34))

        override fun onStateChanged(state: Boolean) {
          // Outside debug mode the event is dropped entirely, so enabledProperty and the service
          // flag keep their values.
          if (!ConnectionConfigurationWidgetService.isDebugMode()) return

          if (logger.isTraceEnabled) {
            logger.trace("$tracePrefix$state")
          }

          enabledProperty.set(state)
        }
      }
    )
  }

  /**
   * Refreshes the speed text about every 500 ms until the given lifetime ends; each round launches
   * a UI child to set the text and does not wait for it before sleeping.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().registeredWires)
          )
        }

        delay(500L)
      }
    }
  }

  /**
   * Each handler saves the edited value and unit into componentState, so user edits persist.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Runs before subscribeStateOnPropertiesChange in init, so loading stored values happens before
   * the write-back handlers are installed.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  private fun Duration.onDirectPingDelayChanged() {
    delayPingDirectOneSideProperty.set(this.toTransportDelay())
  }

  private fun Duration.onUiPingDelayChanged() {
    uiThreadDelayProcessor.setDelay(duration = this)
  }

  /**
   * In test mode the plain branch is always used. Example: 1500 becomes 1.5 formatted, padded to
   * width 5, plus a suffix; 250 becomes " 250" (width 4) plus a different suffix.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (!ConnectionConfigurationWidgetService.isTestMode() && valueMs >= 1000) {
      decode(635034150 + 25567, -635034150 - 34194, 108477353932839L.toInt()).format(valueMs / 1_000.0).padStart(5) +
        decode(635034150 + 25565, 635034150 + 19467, 108477353932839L.toInt())
    }
    else {
      "$valueMs".padStart(4) + decode(635034150 + 25566, -635034150 - 15479, 108477353932839L.toInt())
    }
  }

  /**
   * Does nothing outside debug mode; otherwise only properties that differ from their default are
   * reset, and each reset then runs that property's change callback.
   */
  open fun resetConfiguration() {
    val configProperties = _allConfigProperties
    if (!ConnectionConfigurationWidgetService.isDebugMode()) return

    for (property in configProperties) {
      if (!property.isDefault) {
        property.reset()
      }
    }
  }

  /**
   * The stored long is written as text, so the widget sees it like typed input.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) {
      // Non-numeric text saves 0; in test mode 0 is always saved, whatever the input.
      stateProperty.value = if (ConnectionConfigurationWidgetService.isTestMode()) 0L else it.value.toLongOrNull() ?: 0L
      stateProperty.unit = it.unit
    }
  }

  private fun wireConnectionStateChanged(entry: WireEntry, connected: Boolean) {
    // Outside test mode only connect events pass; in test mode disconnects pass too.
    if (!ConnectionConfigurationWidgetService.isTestMode() && !connected) return

    val widgetService = service<ConnectionConfigurationWidgetService>()
    if (!widgetService.isEnabled) return

    // A wire without a current handle or provider is skipped silently.
    val connectionHandler = entry.provider.handle.currentHandle ?: return
    val provider = connectionHandler.provider ?: return
    // Sends the latest direct one-side delay, so a link that connects after the user's edit still
    // gets it.
    provider.setPingDelay(delayPingDirectOneSideProperty.value)
  }

  /**
   * These write the shared ConnectionTimeouts.ConnectionSettings values that the matching
   * properties were seeded from, so an edit changes the setting for all its readers.
   */
  private fun Duration.connectionIdleTimeoutChanged() {
    ConnectionTimeouts.ConnectionSettings.connectionIdleTimeout = this
  }

  private fun Duration.pingsIntervalChanged() {
    ConnectionTimeouts.ConnectionSettings.pingsInterval = this
  }

  private fun Duration.transportLifetimeTerminationDelayChanged() {
    ConnectionTimeouts.ConnectionSettings.transportLifetimeTerminationDelay = this
  }

  /**
   * These members are read while the base constructor runs, before any subclass initializer, so
   * implementations must not depend on subclass state.
   */
  abstract val wireStorage: WireStorage

  abstract val componentState: ConnectionConfigurationWidgetState

  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty,
  )

  /**
   * Property initializers run in declaration order before the init block, so this processor exists
   * when init launches it.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()

    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // adviseNotNull also delivers the current value at once, so the service gets the flag it was
    // seeded from.
    enabledProperty.adviseNotNull(lifetime) { enabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = enabled
    }

    // The session lookup happens even outside debug mode, but the delay is applied only in debug
    // mode, with a wire found and the service enabled.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val debugMode = ConnectionConfigurationWidgetService.isDebugMode()
      val wire = wireStorage.findSession(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (!debugMode) return@advise
      if (wire == null) {
        logger.info(decode(-1740347460 - 42303, 1740347460 + 50987, 109089614742604L.toInt()))
        return@advise
      }
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        wire.provider.setPingDelay(delay)
      }
    }
  }

  companion object {
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings: Array<String?> = arrayOfNulls(27)

    private val logger = Logger.getInstance(Companion::class.java)
    /**
     * Of the seven DurationUnit entries, this leaves five, from MILLISECONDS to DAYS.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    private val substitutionTable = intArrayOf(
      3, 111, 2, 225, 165, 136, 84, 102, 67, 142, 18, 150, 61, 49, 234, 37,
      58, 36, 68, 236, 126, 220, 133, 202, 242, 40, 117, 93, 24, 103, 125, 164,
      185, 33, 121, 211, 144, 79, 25, 227, 48, 146, 251, 139, 178, 181, 151, 83,
      89, 253, 213, 219, 75, 54, 52, 107, 65, 28, 70, 1, 12, 250, 214, 85,
      168, 248, 147, 120, 230, 169, 249, 138, 90, 199, 105, 207, 171, 134, 94, 38,
      16, 73, 7, 10, 108, 228, 114, 201, 81, 204, 176, 15, 216, 116, 187, 156,
      172, 112, 69, 237, 57, 60, 20, 101, 99, 77, 241, 162, 95, 122, 210, 128,
      193, 183, 222, 71, 46, 206, 145, 235, 189, 64, 166, 63, 167, 31, 161, 119,
      78, 13, 231, 55, 30, 66, 9, 155, 209, 6, 163, 127, 208, 184, 174, 212,
      158, 243, 215, 98, 238, 72, 239, 23, 86, 157, 232, 51, 41, 203, 4, 53,
      245, 29, 177, 195, 91, 137, 159, 191, 17, 160, 143, 205, 218, 175, 59, 179,
      50, 152, 141, 131, 254, 153, 154, 140, 217, 32, 170, 21, 192, 149, 47, 173,
      246, 221, 244, 226, 96, 97, 224, 39, 5, 80, 22, 196, 129, 233, 27, 88,
      255, 104, 115, 106, 14, 35, 190, 92, 11, 229, 26, 135, 8, 240, 198, 74,
      45, 87, 44, 200, 76, 148, 0, 62, 188, 194, 118, 113, 100, 19, 130, 186,
      132, 109, 223, 82, 182, 123, 110, 43, 34, 180, 247, 42, 56, 252, 197, 124,
    )

    // XORs every char with the key combined with a repeating mask.
    private fun xorDecode(encoded: String, key: Int, mask: IntArray): String {
      // The mask index repeats by i % mask.size; with a seven-entry mask, char 7 reuses mask[0].
      // The result is interned.
      val chars = encoded.toCharArray()
      for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor mask[i % mask.size])).toChar()
      }
      return String(chars).intern()
    }

    // Splits the packed string tables into their length-prefixed entries.
    private fun unpackStrings(): Array<String?> {
      // Both tables fill one shared array of 27 slots in order, the second table continuing after
      // the first.
      val strings = arrayOfNulls<String>(27)
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple("", 8, 97), Triple("", 13, 14))) {
        var length = firstLength
        var position = 0
        while (true) {
          // Each entry is cut at the current length and decoded; the char right after it, if any,
          // gives the next entry's length.
          strings[count++] = xorDecode(packed.substring(position, position + length), key, intArrayOf(62, 10, 72, 19, 125, 3, 58))
          position += length
          if (position >= packed.length) break
          length = packed[position].code
          position++
        }
      }
      return strings
    }

    // Looks up an entry of the string table and decodes it on first use.
    private fun decode(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits choose the slot, and each slot is decoded once and then served from
      // decodedStrings.
      val slot = (index xor key xor 0xffff8629.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        val offset = substitutionTable[chars[0].code and 0xff]
        val mixed = seed xor key
        // Two rolling keys, one for even and one for odd positions, start from the low and second
        // bytes of seed xor key minus a table offset, wrapped into 0..255; for example 5 - 10 = -5
        // becomes 251.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each char, the key rotates right by 3 within 8 bits and is mixed with the
            // decoded char, so every output char depends on all earlier ones at that parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
}
