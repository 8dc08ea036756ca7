/*
 * Backs a connection-configuration widget with reactive properties for ping readouts, artificial
 * ping delays, connection timeouts, transport speed text and wire connection status. On
 * construction it loads saved values from the subclass-supplied widget state into the duration
 * properties, and only then subscribes that state to later edits. A direct-ping delay edit is
 * halved and pushed into the current client's transport delay control, but only while the widget
 * service reports enabled; a UI-ping delay edit goes to a coroutine-driven UI delay processor.
 * Texts for labels, formats and logs come from a companion string table that is decoded on first
 * use and cached.
 */
package com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.config.timeouts.ConnectionTimeouts
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionPropertyFactory
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigDurationStateProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionStatus
import com.jetbrains.rd.platform.codeWithMe.heartbeat.ClientWireRegistry
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsPresentationUtil
import com.jetbrains.rd.platform.codeWithMe.ui.WireStatsRegistryService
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
 * The property initializers below call the abstract getters (getDirectPings, getUiPings,
 * getWireStorage, getComponentState) while the base class is still being constructed, so a
 * subclass override must not depend on the subclass's own fields.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  /**
   * Starts from the service flag, and the init block writes every later change back to that
   * service.
   */
  private val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
  /**
   * Mirrors the direct ping source as display text through delayPresentation for as long as
   * lifetime lasts.
   */
  private val pingsDirectProperty: IProperty<String> = Property("").also { property ->
    getDirectPings(project).flowInto(lifetime, property) { delayPresentation(it) }
  }
  private val pingUiProperty: IProperty<String> = Property("").also { property ->
    getUiPings(project).flowInto(lifetime, property) { delayPresentation(it) }
  }


  /**
   * One-way delay, set to half of the configured direct ping delay by onDirectPingDelayChanged.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)
  abstract fun getComponentState(): ConnectionConfigurationWidgetState
  /**
   * Edits that toKotlinDurationOrNull cannot turn into a Duration are ignored, so the transport
   * delay keeps its last valid value.
   */
  private val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(535814160 - 64439, -535683090 - 41269, 6576130678301L.toInt()),
    initialUnit = DurationUnit.MILLISECONDS,
  ) { entry -> entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) } }
  private val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(535814160 - 64438, -535683090 - 56702, 6576130678301L.toInt()),
    initialUnit = DurationUnit.MILLISECONDS,
  ) { entry -> entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) } }
  /**
   * Kept apart from connectionConfigProperties and joined with them in _allConfigProperties, so a
   * reset covers both groups.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty,
  )

  private val transportSpeedStateProperty: IProperty<String> = Property("")
  /**
   * If the current client has no wire, this logs an error and returns early, so the text stays at
   * INITIAL and no wire gets the reconnect hook below.
   */
  private val wireConnectionStateProperty: IProperty<String> = run socketState@{
    val property = Property(ConnectionStatus.INITIAL.toString())
    val wireStorage = getWireStorage()

    val connectionStatusSource = (wireStorage.find(ClientSessionsUtil.getCurrentSession(application).clientId)
      ?: run {
        logger.error(decryptString(535814160 - 64437, -535683090 - 65098, 6576130678301L.toInt()))
        return@socketState property
      }).channel.connection.state

    // Subscribe to wire connection status only if client wire found / not null
    connectionStatusSource.flowInto(lifetime, property) { it.toString() }

    // Subscribe each client wire to connection changes
    wireStorage.getAll().forEach { entry ->
      entry.channel.connection.connected.advise(lifetime) { connected ->
        if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
          // Reapplies the one-way delay on each reconnect, because the new connection's transport
          // does not yet carry it; if transport or delayControl is null, nothing happens.
          entry.channel.connection.transport?.delayControl?.setDelay(delayPingDirectOneSideProperty.value)
        }
      }
    }

    return@socketState property
  }

  /**
   * Resets only properties that differ from their defaults; a subclass that overrides
   * connectionConfigProperties changes what gets reset.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach {
      if (!it.isDefault()) it.reset()
    }
  }

  /**
   * Starts from the current ConnectionTimeouts value, and valid edits are written back there; the
   * array at _connectionConfigProperties forces this lazy value during construction.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionTimeouts.getConnectionIdleTimeout(),
    ) { entry -> entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.setConnectionIdleTimeout(it) } }
  }
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionTimeouts.getPingsInterval(),
    ) { entry -> entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.setPingsInterval(it) } }
  }
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionTimeouts.getTransportLifetimeTerminationDelay(),
    ) { entry -> entry.toKotlinDurationOrNull()?.let { ConnectionTimeouts.setTransportLifetimeTerminationDelay(it) } }
  }
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty,
  )
  abstract fun getUiPings(project: Project): IPropertyView<Int>
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  abstract fun getDirectPings(project: Project): IPropertyView<Int>
  /**
   * Builds a new concatenated array on every read.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(coroutineScope = lifetime.coroutineScope)
  /**
   * Kotlin runs initializers and init blocks in declaration order, so this block relies on every
   * property declared above it.
   */
  init {
    applyValuesFromState()
    // Loading runs before subscribing, so applying saved values does not immediately write them
    // back into the state.
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    enabledProperty.adviseNotNull(lifetime) { isEnabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = isEnabled
    }
    // Looks up the transport on every change instead of caching it, so a replaced transport is
    // still found.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val wire = getWireStorage().findTransport(
        ClientSessionsUtil.getCurrentSession(application).clientId
      )
      if (wire == null) {
        logger.info(decryptString(-364898880 - 48999, -364898880 - 64726, 125404090166272L.toInt()))
        return@advise
      }

      // Toggling enabledProperty alone does not apply or clear a delay; only a delay change or a
      // reconnect does.
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        wire.delayControl.setDelay(delay)
      }
    }
  }

  /**
   * Subscribes for the caller's lifetime; each broadcast state becomes enabledProperty, and the
   * init block's advise then stores it in the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      private val logPrefix = xorDecode("", 61, intArrayOf(30, 25, 28, 101, 2, 2, 65))
      override fun onStateChanged(state: Boolean) {
        logger.trace { "$logPrefix$state" }

        enabledProperty.set(state)
      }
    })
  }


  /**
   * Every 500 ms it formats stats for all registered wires and sets the text in a child job on the
   * UI thread. The loop ends when the coroutine is cancelled, and each call starts a separate
   * loop.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().registeredWires))
        }
        delay(500L)
      }
    }
  }

  abstract fun getWireStorage(): ClientWireRegistry

  /**
   * Keeps each duration property's persisted state in step with later edits.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, getComponentState().getDelayPingDirect())

    delayPingUiProperty.updateStatePropertyOnChange(lifetime, getComponentState().getDelayPingUi())

    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, getComponentState().getConnectionIdleTimeout())
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, getComponentState().getPingsInterval())
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, getComponentState().getTransportLifetimeTerminationDelay())
  }

  fun getEnabledProperty(): IProperty<Boolean> {
    return enabledProperty
  }
  /**
   * Copies the saved value and unit of each duration into its editable property.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(getComponentState().getDelayPingDirect())
    delayPingUiProperty.applyStateProperty(getComponentState().getDelayPingUi())

    connectionIdleTimeoutProperty.applyStateProperty(getComponentState().getConnectionIdleTimeout())
    pingsIntervalProperty.applyStateProperty(getComponentState().getPingsInterval())
    transportLifetimeTerminationDelayProperty.applyStateProperty(getComponentState().getTransportLifetimeTerminationDelay())
  }

  fun getPingsDirectProperty(): IProperty<String> {
    return pingsDirectProperty
  }

  fun getPingUiProperty(): IProperty<String> {
    return pingUiProperty
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    // For example, a configured 100 ms becomes 50 ms per direction.
    delayPingDirectOneSideProperty.set(delay / 2) // half of the delay is applied per direction
  }
  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  fun getDelayPingDirectProperty(): ConnectionConfigDurationProperty {
    return delayPingDirectProperty
  }

  fun getDelayPingUiProperty(): ConnectionConfigDurationProperty {
    return delayPingUiProperty
  }

  fun getTransportSpeedStateProperty(): IProperty<String> {
    return transportSpeedStateProperty
  }

  fun getWireConnectionStateProperty(): IProperty<String> {
    return wireConnectionStateProperty
  }

  /**
   * Values of 1000 ms or more are passed as seconds to a format string and padded to 5 chars (1500
   * gives 1.5); smaller values stay whole milliseconds padded to 4 chars (999 becomes " 999").
   * Each branch appends its own suffix.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (valueMs >= 1000) {
      decryptString(-1359720180 - 41770, -1359720180 - 49847, 105843814274984L.toInt())
        .format(valueMs / 1000.0)
        .padStart(5) + decryptString(-1359720180 - 41768, -1359720180 - 35705, 105843814274984L.toInt())
    }
    else {
      "${valueMs}".padStart(4) + decryptString(-1359720180 - 41769, 1359720180 + 28589, 105843814274984L.toInt())
    }
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty,
  ) {
    // The state holds a Long, while the editable value is text.
    getValue().set(property.getValue().toString())
    getUnit().set(property.getUnit())
  }
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.setValue(durationEntry.value.toLongOrNull() ?: 0L)
      stateProperty.setUnit(durationEntry.unit)
    }
  }

  companion object {
    /**
     * 256 entries, indexed by the low byte of a table entry's first char in decryptString.
     */
    private val decryptionOffsets = intArrayOf(
      241, 183, 7, 105, 152, 251, 32, 37, 128, 36, 146, 107, 12, 103, 62, 101,
      135, 0, 49, 189, 50, 115, 201, 163, 75, 67, 235, 55, 169, 10, 129, 242,
      182, 211, 134, 24, 110, 123, 33, 254, 157, 118, 209, 203, 232, 175, 246, 113,
      165, 252, 231, 2, 166, 111, 106, 194, 186, 219, 23, 79, 76, 47, 43, 102,
      16, 9, 137, 239, 249, 25, 255, 68, 160, 210, 185, 212, 58, 116, 77, 179,
      61, 84, 216, 96, 125, 153, 87, 52, 188, 121, 22, 59, 69, 225, 93, 150,
      155, 133, 39, 158, 71, 223, 13, 173, 168, 199, 64, 15, 124, 126, 65, 237,
      181, 114, 63, 143, 191, 205, 213, 74, 82, 226, 35, 48, 38, 57, 180, 20,
      117, 147, 81, 31, 138, 141, 190, 83, 245, 132, 202, 18, 72, 88, 215, 46,
      8, 60, 253, 248, 192, 127, 92, 243, 44, 80, 195, 136, 94, 112, 122, 14,
      120, 164, 73, 89, 229, 171, 26, 95, 11, 131, 19, 227, 172, 70, 90, 206,
      148, 154, 27, 200, 214, 56, 244, 45, 41, 156, 54, 91, 170, 159, 193, 162,
      250, 196, 247, 176, 108, 228, 109, 174, 208, 139, 145, 220, 40, 140, 119, 151,
      28, 66, 99, 30, 236, 222, 161, 51, 5, 177, 98, 184, 233, 85, 6, 234,
      198, 29, 178, 197, 142, 86, 21, 221, 104, 238, 1, 3, 204, 78, 34, 217,
      187, 4, 97, 17, 167, 42, 53, 149, 230, 207, 100, 144, 130, 218, 224, 240,
    )
    /**
     * Cycled by character position in xorDecode.
     */
    private val packedStringKeys = intArrayOf(115, 44, 110, 39, 15, 114, 81)
    /**
     * Filled once when the companion is initialized; decryptedStrings caches each entry after its
     * first decode.
     */
    private val encryptedStrings: Array<String?> = unpackEncryptedStrings()
    private val decryptedStrings = arrayOfNulls<String>(27)

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    /**
     * Unit choices offered for durations, leaving out the nanosecond and microsecond units.
     */
    val durationUnitValues: List<DurationUnit> =
      DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    // Builds the encrypted string table from its two packed segments.
    private fun unpackEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(27)
      // The second segment starts writing at the index the first one returns, so both fill one
      // 27-slot array.
      val count = unpackSegment(strings, 0, "", 8, 77)
      unpackSegment(strings, count, "", 13, 73)
      return strings
    }

    // Each chunk after the first is prefixed by a char holding its length.
    private fun unpackSegment(target: Array<String?>, start: Int, packed: String, firstLength: Int, mask: Int): Int {
      var count = start
      var chunkLength = firstLength
      var position = 0
      // Stops once position reaches the end of the packed text, and returns the next free index.
      while (true) {
        target[count++] = xorDecode(packed.substring(position, position + chunkLength), mask, packedStringKeys)
        position += chunkLength
        if (position >= packed.length) return count
        // The length char is skipped by the increment that follows, so it is never decoded itself.
        chunkLength = packed[position].code
        position++
      }
    }

    private fun xorDecode(encoded: String, mask: Int, keys: IntArray): String {
      val chars = encoded.toCharArray()
      for (position in chars.indices) {
        // Each char is XORed with mask XOR keys[position % keys.size].
        chars[position] = (chars[position].code xor (mask xor keys[position % keys.size])).toChar()
      }
      return String(chars).intern()
    }

    // Decrypts an entry of the string table once and caches the result.
    private fun decryptString(selector: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of selector XOR key XOR 0x3a41 are used as the table index.
      val index = (selector xor key xor 0x3a41) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The first char's low byte picks an offset that is subtracted from both starting keys.
      val offset = decryptionOffsets[chars[0].code and 0xff]
      val mixedSeed = seed xor key
      // Even positions start from the low byte of seed XOR key, odd positions from the next byte;
      // each is wrapped back into 0..255.
      var evenKey = (mixedSeed and 0xff) - offset
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixedSeed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          // Rotates the 8-bit key right by 3 and XORs in the just-decoded char; for example, key
          // 0x01 rotates to 0x20. Each later char therefore depends on all earlier chars of the
          // same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      // Later calls with the same index return this cached string without decoding again.
      decryptedStrings[index] = decrypted
      return decrypted
    }
  }
}
