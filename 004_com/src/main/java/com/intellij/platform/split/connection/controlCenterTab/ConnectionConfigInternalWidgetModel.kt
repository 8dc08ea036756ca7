/*
 * Backs a connection-settings widget with reactive properties: ping readouts, two ping-delay
 * inputs, three connection timing settings, an enabled flag, wire-state text and transport-speed
 * text. During construction, the duration properties are loaded from the subclass's componentState
 * and then subscribed so each edit is written back into it. Edits to the delay inputs go on to
 * either the ping sender or a UI delay processor. The current session's wire entry from
 * wireStorage drives the state text, and the labels come from decryptString, which fills a cache
 * over a table built in the companion.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.config.client.ConnectionConfig
import com.intellij.platform.split.connection.transport.ConnectedState
import com.intellij.platform.split.connection.registry.ClientWireEntry
import com.intellij.platform.split.connection.registry.ClientWireRegistry
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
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

/**
 * Every subscription and coroutine started by this model is bound to lifetime, unless a caller
 * passes its own lifetime to subscribeOnProxyState or startWireStatsUpdater.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {
  /**
   * The five duration properties are loaded from this state in init and write each later change
   * back into it. It is read while the base class is still being constructed.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Starts from the service flag. Init copies every later change back to the service, and
   * subscribeOnProxyState sets it from message bus events.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  /**
   * Each ping count from getDirectPings is turned into text by delayPresentation for as long as
   * lifetime lasts; for example, 250 becomes " 250" followed by a suffix.
   */
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this, ::delayPresentation)
  }

  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this, ::delayPresentation)
  }

  /**
   * Holds the delay in the form handed to ping senders. It is only set by
   * onDirectPingDelayChanged, and it is read both when a wire connects and by the advise in init.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * An edit that toKotlinDurationOrNull turns into null is dropped, so the one-side delay keeps
   * its previous value.
   */
  val delayPingDirectProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-702579, 695456, 41167260838852L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { newDuration ->
    newDuration.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) }
  }

  /**
   * Unlike the direct delay, this one never reaches a wire; it goes to uiThreadDelayProcessor.
   */
  val delayPingUiProperty: ConnectionConfigDurationProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-702578, 703650, 41167260838852L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { newDuration ->
    newDuration.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) }
  }

  /**
   * Kept apart from the connection settings, so resetConfiguration still reaches these through
   * allConfigProperties when a subclass overrides connectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty,
  )

  /**
   * startWireStatsUpdater fills this with the transport info text. It becomes empty when
   * transportInfo is null and is left as it was when no wire entry is found.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * Starts at the text of ConnectedState.Initial. If the current session has no wire entry, an
   * error is logged and nothing else in this block runs.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectedState.Initial.toString()).also { statusProperty ->
    val registry: ClientWireRegistry = wireStorage
    val entry: ClientWireEntry? = registry.find(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (entry == null) {
      logger.error(decryptString(-702577, -705040, 41167260838852L.toInt()))
    }
    else {
      // Each connection state change is turned into text and set on the EDT.
      entry.wire().session().connectionState().adviseSuspend(lifetime, Dispatchers.EDT) { state ->
        statusProperty.set(state.toString())
      }

      // push the current one-side delay to every wire as soon as it gets connected
      for (entry in registry.getAll()) {
        // Each wire in the registry at construction time re-applies the stored one-side delay when
        // it connects. This is skipped while the widget is disabled, or when the wire has no
        // transport info or no ping sender.
        entry.wire().session().connected.advise(lifetime) { isConnected  ->
          if (!isConnected) return@advise
          val enabled = service<ConnectionConfigurationWidgetService>().isEnabled
          if (!enabled) return@advise
          val wireStats = entry.wire().session().transportInfo() ?: return@advise
          val reset = wireStats.pingSender() ?: return@advise
          reset.setDelay(delayPingDirectOneSideProperty.value)
        }
      }
    }
  }

  /**
   * Being lazy does not delay creation here, because the initializer of
   * _connectionConfigProperties touches this property during construction. It starts from the live
   * ConnectionConfig value, and a parsed edit is stored back into ConnectionConfig.
   */
  private val connectionIdleTimeoutProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionConfig.clientConnectionIdleTimeout()
    ) { newDuration ->
      newDuration.toKotlinDurationOrNull()?.let { ConnectionConfig.setClientConnectionIdleTimeout(it) }
    }
  }

  private val pingsIntervalProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionConfig.clientPingInterval()
    ) { newDuration ->
      newDuration.toKotlinDurationOrNull()?.let { ConnectionConfig.setClientPingInterval(it) }
    }
  }

  private val transportLifetimeTerminationDelayProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ConnectionConfig.clientTerminationDelay()
    ) { newDuration ->
      newDuration.toKotlinDurationOrNull()?.let { ConnectionConfig.setClientTerminationDelay(it) }
    }
  }

  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty,
  )

  /**
   * Runs on the lifetime's coroutine scope and is started in init.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(coroutineScope = lifetime.coroutineScope)

  /**
   * Builds a new array on every call and uses the possibly overridden connectionConfigProperties,
   * so subclass settings are reset as well.
   */
  private val allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Loading from componentState happens before the write-back subscriptions are attached, so the
   * persisted values are where the properties start.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()
    enabledProperty.adviseNotNull(lifetime) { state -> service<ConnectionConfigurationWidgetService>().isEnabled = state }

    // A new one-side delay is applied only to the current session's ping sender, and only while
    // the widget is enabled. When the session has no state, an info message is logged and the
    // value is kept for wires that connect later.
    delayPingDirectOneSideProperty.advise(lifetime) { d ->
      val currentSession = ClientSessionsUtil.getCurrentSession(application)
      val stats = wireStorage.getSessionState(currentSession.clientId)
      if (stats == null) {
        logger.info(decryptString(-2133620191, 2133611197, 105649766901370L.toInt()))
        return@advise
      }

      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        stats.pingSender().setDelay(d)
      }
    }
  }


  /**
   * The values are milliseconds, judging by delayPresentation. Both sources are requested while
   * the base class is being constructed.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * Properties that are already at their default are skipped, so only changed ones call reset.
   */
  open fun resetConfiguration() {
    allConfigProperties.forEach { property ->
      if (!property.isDefault) property.reset()
    }
  }

  /**
   * Looked up by the current session's clientId, both at construction and on every tick of the
   * stats updater.
   */
  abstract val wireStorage: ClientWireRegistry

  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * Setting enabledProperty here also updates the service, through the advise registered in init.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(
      lifetime,
      ConnectionConfigurationWidgetInternalListener.TOPIC,
      object : ConnectionConfigurationWidgetInternalListener {
        // encrypted prefix of the trace message
        private val prefix: String = run {
          // Each character is XORed with 63 xor a mask that repeats every seven positions, and the
          // result is interned.
          val chars = "".toCharArray()
          for (i in chars.indices) {
            val mask = when (i % 7) {
              0 -> 91
              1 -> 18
              2 -> 73
              3 -> 52
              4 -> 115
              5 -> 25
              else -> 33
            }
            chars[i] = (chars[i].code xor (63 xor mask)).toChar()
          }
          String(chars).intern()
        }

        override fun onStateChanged(state: Boolean) {
          // The message is only built when trace logging is enabled.
          if (logger.isTraceEnabled) {
            logger.trace("$prefix$state")
          }
          enabledProperty.set(state)
        }
      }
    )
  }

  /**
   * Every 500 ms this launches a UI child, without waiting for it, that publishes the current
   * wire's transport info. The loop stops once the coroutine of the given lifetime is cancelled.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {

      while(isActive) {
        launchChildOnUi {
          val entry = wireStorage.find(ClientSessionsUtil.getCurrentSession(application).clientId) ?: return@launchChildOnUi
          transportSpeedStateProperty.set(entry.wire().session().transportInfo()?.toString().orEmpty())
        }
        delay(500)
      }
    }
  }

  companion object {
    // substitution table selecting the start keys of an encrypted string
    private val stringKeyOffsets = intArrayOf(
      240, 220, 239, 89, 232, 209, 75, 79, 231, 145,
      51, 71, 228, 108, 196, 6, 203, 173, 107, 1,
      60, 238, 135, 92, 127, 83, 132, 133, 179, 37,
      170, 118, 0, 192, 38, 227, 184, 185, 112, 74,
      100, 186, 76, 158, 148, 144, 40, 99, 98, 88,
      96, 52, 189, 202, 111, 82, 138, 11, 10, 114,
      57, 224, 62, 221, 162, 161, 123, 90, 77, 43,
      69, 44, 167, 152, 93, 252, 131, 119, 23, 244,
      180, 24, 26, 149, 246, 217, 13, 125, 110, 103,
      31, 237, 97, 116, 86, 68, 197, 95, 49, 117,
      215, 204, 190, 109, 67, 7, 212, 255, 70, 72,
      175, 181, 64, 154, 39, 142, 120, 34, 229, 53,
      250, 195, 61, 206, 198, 201, 45, 121, 241, 253,
      3, 14, 20, 55, 129, 169, 2, 32, 29, 150,
      12, 73, 160, 19, 104, 208, 134, 223, 156, 28,
      187, 183, 5, 247, 65, 200, 146, 15, 128, 50,
      22, 137, 36, 248, 9, 94, 16, 54, 33, 130,
      249, 151, 18, 157, 85, 141, 66, 218, 168, 177,
      101, 102, 222, 245, 47, 30, 122, 59, 165, 178,
      115, 63, 233, 194, 234, 163, 139, 155, 78, 41,
      35, 27, 188, 58, 211, 171, 17, 193, 243, 126,
      56, 242, 230, 113, 199, 210, 91, 84, 226, 136,
      25, 105, 153, 172, 251, 81, 205, 164, 235, 147,
      80, 21, 124, 236, 46, 4, 219, 214, 174, 42,
      225, 213, 143, 207, 216, 176, 166, 254, 106, 48,
      159, 87, 8, 191, 140, 182,
    )

    // encrypted string table and the entries decrypted from it so far
    private val encryptedStrings: Array<String?> = decodeStringTable()
    /**
     * Has the same 26 slots as encryptedStrings. A slot is filled the first time decryptString
     * resolves that index and is reused afterwards.
     */
    private val decryptedStrings = arrayOfNulls<String>(26)

    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * Leaves out nanoseconds and microseconds, so milliseconds is the smallest unit offered.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    // splits the two encoded parts into length-prefixed chunks and unmasks each of them
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(26)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var position = -1
      var key = 70
      var lastPart = false
      // Each pass steps over the length character, unmasks the next chunkLength characters, and
      // reads the character after them as the next length. Because position starts at -1, the
      // first chunk of each part uses the fixed length instead (8, then 13). Once the first part
      // is used up, the loop switches to the second part with key 120.
      while (true) {
        position++
        table[count++] = xorChunk(data.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
        }
        else if (lastPart) {
          return table
        }
        else {
          data = ""
          length = data.length
          chunkLength = 13
          position = -1
          key = 120
          lastPart = true
        }
      }
    }

    /**
     * Each character is XORed with key xor a mask that repeats every seven positions; for example,
     * with key 70 the first character uses 70 xor 91 = 29.
     */
    private fun xorChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (i in chars.indices) {
        val mask = when (i % 7) {
          0 -> 91
          1 -> 110
          2 -> 40
          3 -> 58
          4 -> 71
          5 -> 72
          else -> 102
        }
        chars[i] = (chars[i].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }

    // the arguments select a table entry and seed the rolling keys used to decrypt it
    private fun decryptString(id: Int, seed: Int, salt: Int): String {
      // Any index outside 0..25 throws, and so does a table slot left null, through the !! below.
      val index = (id xor salt xor 0x2c4c) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first character picks an offset. The low byte and second byte of
        // seed xor salt, minus that offset and wrapped into 0..255, become the keys for even and
        // odd positions.
        val offset = stringKeyOffsets[chars[0].code and 0xff]
        val mixed = seed xor salt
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
            // After each character is decoded, its key is rotated right by three within 8 bits and
            // XORed with the decoded character; for example, a key of 1 becomes 32 before the XOR.
            // Each character therefore depends on all earlier characters at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Wires each property to its own field in componentState; this must match the field mapping in
   * applyValuesFromState.
   */
  private fun subscribeStateOnPropertiesChange() {
    delayPingDirectProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    delayPingUiProperty.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime, componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime, componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime, componentState.transportLifetimeTerminationDelay)
  }

  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * The value is stored in the form returned by toTransportDelay, which is what both the init
   * advise and the connect handlers send.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Values of 1000 or more are shown in seconds; for example, 1500 gives 1.5, which is formatted,
   * padded to five characters and followed by a suffix. Smaller values stay in milliseconds,
   * padded to four characters.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (valueMs >= 1000) {
      decryptString(1977941509, 1977920983, 29504108286530L.toInt()).format(valueMs / 1000.0).padStart(5) +
        decryptString(1977941507, 1977913384, 29504108286530L.toInt())
    }
    else {
      valueMs.toString().padStart(4) + decryptString(1977941508, 1977916755, 29504108286530L.toInt())
    }
  }

  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    // The property holds its value as text, so the Long from the state is converted to a string
    // here.
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty,
  ) {
    subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }
}
