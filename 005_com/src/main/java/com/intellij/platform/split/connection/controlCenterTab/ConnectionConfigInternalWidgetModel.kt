/*
 * Backs a connection configuration widget by turning ping counts and wire connection states into
 * display text, exposing editable ping-delay and transport-timeout durations, and keeping those
 * durations in sync with a persisted widget state. Subclasses supply the state object, the wire
 * storage and the ping sources, and the base constructor reads all of them, so those
 * implementations must not depend on subclass fields that are set up later. Construction loads
 * values from the state and then subscribes the state to later edits. It also starts the UI delay
 * processor and links the enabled flag to the widget service. Direct ping delay edits pass through
 * a one-sided delay property into the current client's ping handler, and wires that connect later
 * get the same delay while the service is enabled.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.settings.wire.timeouts.TransportTimeouts
import com.intellij.platform.split.connection.transport.WireConnectionState
import com.intellij.platform.split.connection.transport.client.storage.WireStorage
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import com.jetbrains.rd.util.reactive.flowInto
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/** Model of the connection configuration widget */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  /**
   * Read during base-class construction: its values are loaded into the duration properties first,
   * and later edits are written back into it.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Queried once while the connection state text is built, and again on every change of the
   * one-sided direct delay.
   */
  abstract fun getWireStorage(): WireStorage

  /**
   * Each source is subscribed once during construction, and its values are treated as milliseconds
   * by delayPresentation.
   */
  abstract fun getDirectPings(project: Project): IPropertyView<Int>
  abstract fun getUiPings(project: Project): IPropertyView<Int>

  /**
   * Seeded once from the service flag. The init block pushes later changes back to the service,
   * and subscribeOnProxyState can set it from the message bus.
   */
  val enabledProperty: IProperty<Boolean> =
    Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  // Presentation of direct pings
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    // Every new ping value is reformatted for as long as the lifetime lasts; the initial empty
    // text stays until the first value arrives.
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  // Presentation of ui ping
  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  /**
   * Holds the direct delay after toTransportDelay conversion, starting at zero. The init block
   * applies it to the current client's connection, and newly connected wires read it.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> =
    Property(Duration.ZERO)

  /**
   * Edits that toKotlinDurationOrNull cannot convert are ignored, so only valid durations reach
   * onDirectPingDelayChanged.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(
      lifetime, name = decryptString(431351370 + 12530, 431351370 + 27172, 30188893759501L.toInt()),
      defaultUnit = DurationUnit.MILLISECONDS,
    ) { duration ->
      duration.toKotlinDurationOrNull()?.let {
        onDirectPingDelayChanged(it)
      }
    }
  /**
   * Valid edits go to uiThreadDelayProcessor, which is declared further down. This works only
   * because the init block that may trigger this callback comes after that declaration.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(
      lifetime, name = decryptString(431351370 + 12533, 431351370 + 9939, 30188893759501L.toInt()),
      defaultUnit = DurationUnit.MILLISECONDS
    ) { duration ->
      duration.toKotlinDurationOrNull()?.let {
        onUiPingDelayChanged(it)
      }
    }
  /**
   * Kept apart from the transport settings, but combined with them in allConfigProperties for
   * resetConfiguration.
   */
  private val pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty
  )

  // The transport speed in presentation format
  val transportSpeedStateProperty: IProperty<String> = Property<String>("")

  // The state of wire connection in presentation format
  val wireConnectionStateProperty: IProperty<String> = Property(WireConnectionState.INITIAL.toString()).apply {
    // The lookup uses the current session's client id. If no entry is found, an error is logged
    // and none of the subscriptions below are made, including the per-wire ones.
    val wireStorage = getWireStorage()
    val wireStatus = wireStorage.findEntry(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (wireStatus == null) {
      logger.error(decryptString(431351370 + 12532, 431351370 + 27662, 30188893759501L.toInt()))
      return@apply
    }
    // Connection state changes are rendered on the EDT dispatcher as the enum's string form.
    wireStatus.client().protocol().connectionStates().adviseSuspend(lifetime, Dispatchers.EDT) {
      this.value = it.toString()
    }
    // Only wires present in storage at construction time get this connect listener. On each
    // connect, the current one-sided delay is re-applied if the service is enabled.
    for (wire in wireStorage.allEntries()) {
      wire.client().protocol().connected.advise(lifetime) { connected ->
        if (!connected) return@advise
        if (!service<ConnectionConfigurationWidgetService>().isEnabled)
          return@advise

        // Returns quietly when there is no active connection or it has no ping delay handler.
        val currentTransport = wire.client().protocol().currentConnection() ?: return@advise
        val transport = currentTransport.pingDelayHandler() ?: return@advise
        transport.setDelay(delayPingDirectOneSideProperty.value)
      }
    }
  }

  // Connection settings exposed as config items
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime, TransportTimeouts.connectionIdleTimeoutSetting()
    ) { duration ->
      duration.toKotlinDurationOrNull()?.let {
        TransportTimeouts.setConnectionIdleTimeout(it)
      }
    }
  }
  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime, TransportTimeouts.pingsIntervalSetting()
    ) { duration ->
      duration.toKotlinDurationOrNull()?.let {
        TransportTimeouts.setPingsInterval(it)
      }
    }
  }
  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime, TransportTimeouts.transportLifetimeTerminationDelaySetting()
    ) { duration ->
      duration.toKotlinDurationOrNull()?.let {
        TransportTimeouts.setTransportLifetimeTerminationDelay(it)
      }
    }
  }
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )
  /**
   * Open so subclasses can change the list. Because allConfigProperties rebuilds the combined
   * array on every access, overrides are included in resetConfiguration, but state load and save
   * cover only the five fixed properties.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties
  private val allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = pingDelayProperties + connectionConfigProperties

  /**
   * Bound to the model's lifetime coroutine scope. It must be initialized before the init block,
   * which starts it and may feed it a delay.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  init {
    // Applying the state before subscribing means the initial load is not written back into the
    // state.
    applyValuesFromState()
    subscribeStateOnPropertiesChange()

    uiThreadDelayProcessor.launchUiDelaysProcessor()

    enabledProperty.adviseNotNull(lifetime) { value ->
      service<ConnectionConfigurationWidgetService>().isEnabled = value
    }
    // On direct ping delay change also apply it to the current client's wire connection
    delayPingDirectOneSideProperty.advise(lifetime) { newDelay ->
      getWireStorage().findConnection(ClientSessionsUtil.getCurrentSession(application).clientId).also { wireInfo ->
        if (wireInfo == null) {
          logger.info(decryptString(1040433660 + 18780, 1040433660 + 29623, 64359044478075L.toInt()))
          return@also
        }
        if (service<ConnectionConfigurationWidgetService>().isEnabled) {
          wireInfo.pingDelayHandler().setDelay(newDelay)
        }
      }
    }
  }

  /**
   * Listens on the application message bus for the given lifetime. Each notification is traced and
   * copied into enabledProperty, whose observer then updates the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      private val tracePrefix = xorDecode("", 40, intArrayOf(125, 73, 120, 47, 97, 64, 83))

      override fun onStateChanged(state: Boolean) {
        logger.trace { "$tracePrefix$state" }
        enabledProperty.set(state)
      }
    })
  }

  /**
   * Every 500 ms a background coroutine schedules a UI update of the speed text from all
   * registered wires. The loop ends once the lifetime cancels the coroutine.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi { transportSpeedStateProperty.set(WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().registeredWires)) }
        delay(500)
      }
    }
  }

  /**
   * Only properties that differ from their defaults are reset, so unchanged entries fire no change
   * callbacks.
   */
  open fun resetConfiguration() {
    for (property in allConfigProperties) {
      if (property.isDefault()) continue

      property.reset()
    }
  }

  /**
   * Persists each of the five fixed properties on change, so the state always reflects the latest
   * edit.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Copies each stored number and unit into the matching property, storing the number as text.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  private fun onDirectPingDelayChanged(delay: Duration) {
    // Only the converted value is stored; the observer registered in init applies it to the
    // connection.
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    // UI delays are handled entirely by the processor rather than by the transport.
    uiThreadDelayProcessor.setDelay(delay)
  }

  private fun delayPresentation(valueMs: Int): String {
    // Values of 1000 or more are divided by 1000.0, formatted, padded to five characters and given
    // a suffix. For example, 1500 is formatted as 1.5. Smaller values such as 250 are printed as
    // integers padded to four characters, with a different suffix.
    return if (valueMs >= 1000) {
      String.format(decryptString(-1829674173, -1829697881, 119638143704188L.toInt()), valueMs / 1000.0).padStart(5) +
      decryptString(-1829674171, 1829673417, 119638143704188L.toInt())
    }
    else {
      valueMs.toString().padStart(4) + decryptString(-1829674174, -1829674379, 119638143704188L.toInt())
    }
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(
    property: ConnectionConfigDurationStateProperty,
  ) {
    this.value.set(property.value.toString())
    this.unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) { durationEntry ->
      val longValue = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.value = longValue
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {
    // Encrypted string table unpacked from two packed blobs; entries are decrypted on first use
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(26).also { table ->
      val next = unpackStrings("", 8, 87, table, 0)
      unpackStrings("", 13, 127, table, next)
    }
    /**
     * Parallel to encryptedStrings: each slot caches a result so that decryptString decodes each
     * entry at most once.
     */
    private val decryptedStrings: Array<String?> = arrayOfNulls(26)

    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Leaves milliseconds and coarser units for selection.
     */
    val durationUnitValues: List<DurationUnit> =
      DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    private val charShiftTable = intArrayOf(
      56, 47, 214, 46, 112, 175, 74, 118, 174, 77, 29, 127, 24, 2, 103, 172,
      196, 120, 20, 150, 61, 95, 5, 22, 117, 169, 144, 154, 191, 88, 195, 18,
      218, 234, 124, 37, 36, 3, 4, 68, 78, 70, 206, 72, 114, 245, 194, 122,
      178, 35, 239, 162, 80, 115, 229, 98, 64, 27, 66, 107, 123, 145, 254, 16,
      85, 209, 21, 129, 119, 198, 235, 57, 219, 128, 159, 82, 167, 251, 25, 189,
      33, 222, 241, 59, 17, 163, 185, 142, 187, 53, 65, 28, 55, 31, 148, 212,
      190, 83, 73, 211, 67, 111, 41, 223, 158, 238, 60, 131, 141, 71, 102, 113,
      179, 110, 125, 34, 201, 217, 220, 173, 231, 101, 6, 12, 233, 197, 136, 8,
      230, 164, 7, 242, 161, 140, 221, 184, 216, 26, 204, 240, 121, 44, 69, 87,
      116, 75, 149, 10, 133, 199, 170, 181, 45, 227, 248, 43, 188, 157, 109, 249,
      96, 132, 15, 152, 49, 226, 165, 126, 143, 52, 205, 255, 153, 186, 207, 225,
      30, 32, 147, 138, 94, 183, 200, 252, 130, 180, 243, 228, 247, 50, 86, 250,
      100, 9, 48, 155, 76, 137, 19, 192, 104, 106, 134, 62, 193, 176, 93, 210,
      168, 54, 14, 237, 171, 23, 108, 13, 84, 253, 1, 39, 91, 11, 166, 182,
      79, 105, 40, 236, 38, 0, 81, 156, 135, 215, 177, 151, 232, 42, 160, 213,
      224, 63, 246, 58, 51, 244, 92, 208, 97, 99, 139, 203, 146, 89, 90, 202,
    )

    // Each chunk after the first is prefixed by a char holding its length
    private fun unpackStrings(blob: String, firstLength: Int, key: Int, target: Array<String?>, startIndex: Int): Int {
      // Reads chunks one after another. The first chunk uses firstLength, and each later length is
      // read from the char that precedes its chunk. For example, with firstLength 8 the first
      // chunk is chars 0 to 7, char 8 gives the next length, and that chunk starts at 9. The loop
      // stops once start reaches the end of the blob.
      var index = startIndex
      var start = 0
      var length = firstLength
      while (true) {
        target[index++] = xorDecode(blob.substring(start, start + length), key, intArrayOf(97, 77, 52, 59, 3, 101, 36))
        start += length
        if (start >= blob.length) return index
        length = blob[start].code
        start++
      }
    }

    private fun xorDecode(text: String, key: Int, masks: IntArray): String {
      val chars = text.toCharArray()
      for (position in chars.indices) {
        // Each char is XORed with the key combined with a mask that repeats every masks.size
        // positions, and the result is interned.
        chars[position] = (chars[position].code xor (key xor masks[position % masks.size])).toChar()
      }
      return String(chars).intern()
    }

    private fun decryptString(first: Int, second: Int, seed: Int): String {
      // The low 16 bits of first xor seed xor the constant select the table slot, and a cached
      // result is returned right away.
      val index = (first xor seed xor 0xffffff34.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      // The first char's low byte selects a shift. The two key bytes come from second xor seed
      // minus that shift, and are wrapped back into 0..255; for example, 10 minus 30 becomes 236.
      val shift = charShiftTable[chars[0].code and 0xff]
      val mixed = second xor seed
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (position in chars.indices) {
        // Even and odd positions use separate keys. After each use, a key is rotated right by
        // three bits within a byte and XORed with the char just produced.
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[position].code) and 0xff
        }
        else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[position].code) and 0xff
        }
      }
      val decrypted = String(chars).intern()
      decryptedStrings[index] = decrypted
      return decrypted
    }
  }
}
