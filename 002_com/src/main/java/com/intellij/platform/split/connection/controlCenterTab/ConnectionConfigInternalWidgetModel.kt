/*
 * Backs a connection widget: it turns ping readings into padded display strings, holds editable
 * duration settings, and forwards edits to transport delays, a UI delay processor,
 * ConnectionSettings and a widget state object. During construction, the init block binds wire
 * connection state, copies the saved values from componentState into the duration properties, and
 * then subscribes those properties so later edits write back to that state. Subclasses supply the
 * state object, the ping sources and the client registry. An enabled flag, kept in sync with
 * ConnectionConfigurationWidgetService, decides whether ping delays reach the transports. Display
 * and log strings come from a cached table decoded in the companion object.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.mapIntoUiProperty
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.clients.ClientRegistry as ClientConnectionRegistry
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireEntry
import com.jetbrains.rd.platform.codeWithMe.queued.DelayController
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.intellij.platform.split.connection.widget.WireStatsPresentationUtil
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.intellij.util.application
import com.jetbrains.rd.platform.util.subscribe
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.coroutineScope
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IPropertyView
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.adviseNotNull
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.ApiStatus

/**
 * The base constructor calls getDirectPings, getUiPings, getWireStorage and componentState, so
 * overrides must not depend on fields that the subclass sets in its own constructor, because those
 * fields are still unset at that point.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project
) {

  /**
   * The init block both reads this and subscribes to it, so the getter must return the same object
   * every time, not a new copy.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Starts from the service flag. The advise in init writes every later change back to that
   * service.
   */
  private val _enabled: IProperty<Boolean>                                = Property(service<ConnectionConfigurationWidgetService>().isEnabled)
  /**
   * Each Int ping is mapped through delayPresentation into a property updated on the UI thread and
   * bound to lifetime.
   */
  private val _pingsToShow: IPropertyView<String>                        = getDirectPings(project).mapIntoUiProperty(lifetime) { it.delayPresentation() }
  private val _pingsUiToShow: IPropertyView<String>                      = getUiPings(project).mapIntoUiProperty(lifetime) { it.delayPresentation() }
  /**
   * Holds the direct delay after toTransportDelay. Both the advise in init and each wire reconnect
   * push this value to a DelayController.
   */
  private val _delayPingDirectOneSide: IProperty<Duration>                   = Property(Duration.ZERO)
  /**
   * An entry that does not convert to a Duration is ignored, so the previous transport delay stays
   * in force.
   */
  private val _delayPingDirect: ConnectionConfigDurationProperty         = ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      lookupString(300150300 - 19891, -300150300 - -24604, 51809890340342L.toInt()),
      unit = DurationUnit.MILLISECONDS) { entry ->
    entry.toKotlinDurationOrNull()?.let { onDirectPingDelayChanged(it) }
  }
  /**
   * A valid entry goes straight to uiThreadDelayProcessor. This property is declared above the
   * init block that creates that processor.
   */
  private val _delayPingUi: ConnectionConfigDurationProperty             = ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      lookupString(300150300 - 19890, 300150300 + 2780, 51809890340342L.toInt()),
      unit = DurationUnit.MILLISECONDS) { entry ->
    entry.toKotlinDurationOrNull()?.let { onUiPingDelayChanged(it) }
  }
  /**
   * Only these two ping delays are included in resetConfiguration, together with
   * connectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>>   = arrayOf(_delayPingDirect, _delayPingUi)
  private val _speedProperty: IProperty<String>                              = Property("")
  /**
   * Assigned once in init: it either follows the current client's wire or stays fixed at
   * ConnectingState.
   */
  private val _wireConnectionState: IPropertyView<String>


  /**
   * These are the three lazy ConnectionSettings-backed properties. Subclasses can replace the
   * exposed array through the open getter.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>>
  private val uiThreadDelayProcessor: ConnectionWidgetDelayableUiProcessor

  abstract fun getUiPings(project: Project): IPropertyView<Int>
  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * The lazy creation reads the current ConnectionSettings value, and valid edits write back to
   * the same setting. The two properties below follow the same pattern for their own settings.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.connectionIdleTimeout) { provided ->
      provided.toKotlinDurationOrNull()?.let {
        ConnectionSettings.connectionIdleTimeout = it
      }
    }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.pingsInterval) { provided ->
      provided.toKotlinDurationOrNull()?.let {
        ConnectionSettings.pingsInterval = it
      }
    }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionSettings.transportLifetimeTerminationDelay) { provided ->
      provided.toKotlinDurationOrNull()?.let {
        ConnectionSettings.transportLifetimeTerminationDelay = it
      }
    }
  }

  init {

    val wireStorage: ClientConnectionRegistry =
        getWireStorage()

    // Looks up this client's own entry so that the widget can display its connection state.
    val me = wireStorage.find(ClientSessionsUtil.getCurrentSession(application).clientId)
    // With no entry, an error is logged and the state shown never leaves ConnectingState.
    if (me == null) {
      logger.error(lookupString(300150300 - 19889, -300150300 - 4265, 51809890340342L.toInt()))
      _wireConnectionState = Property(ConnectingState.toString())
    }
    else {
      // Once a wire (re)connects, push the current direct ping delay to its session
      for (entry: WireEntry in wireStorage.getAll())
        // Only entries present at construction get this subscription. The delay is applied on
        // connect only while the service is enabled and the transport's connection is a
        // DelayController.
        entry.session.connection.wire.connected.advise(lifetime) { connected ->
          if (connected && service<ConnectionConfigurationWidgetService>().isEnabled) {
            (entry.session.transport.info?.connection() as? DelayController)?.setDelay(_delayPingDirectOneSide.value)
          }
        }

      // Maps true to ConnectedState and false to ConnectingState, updated on the UI thread.
      _wireConnectionState = me.session.connection.wire.connected.mapIntoUiProperty(lifetime) { (if (it) ConnectedState else ConnectingState).toString() }
    }


    _connectionConfigProperties = arrayOf(
      connectionIdleTimeoutProperty,
      pingsIntervalProperty,
      transportLifetimeTerminationDelayProperty,
    )
    // Must be created before applyValuesFromState, because any change callback that the applied UI
    // delay raises calls uiThreadDelayProcessor.setDelay.
    uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

    // Values are applied before subscribing so that loading them does not write straight back into
    // componentState.
    applyValuesFromState()

    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // Any change to the flag, including one from subscribeOnProxyState, is written back to the
    // service.
    _enabled.adviseNotNull(lifetime) { enabled ->
      service<ConnectionConfigurationWidgetService>().isEnabled = enabled
    }
    // Looks up the current session again on each change, rather than reusing the entry found
    // above.
    _delayPingDirectOneSide.advise(lifetime) { directDelay ->
      val session = getWireStorage().wireState(ClientSessionsUtil.getCurrentSession(application).clientId)
      // With no session, the change is logged and dropped, and nothing retries it later.
      if (session == null) {
        logger.info(lookupString(2058192210 + 18730, -2058192210 - 2113, 42823060710398L.toInt()))
        return@advise
      }
      // While disabled, the value is still stored, and a wire that reconnects after re-enabling
      // picks it up.
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        (session.connection() as? DelayController)?.setDelay(directDelay)
      }
    }
  }

  abstract fun getWireStorage(): ClientConnectionRegistry
  
  /**
   * The subscription ends with the lifetime passed in, not the model's own lifetime. Each state
   * received replaces the enabled flag.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime,
                                     ConnectionConfigurationWidgetInternalListener.TOPIC,
                                     object : ConnectionConfigurationWidgetInternalListener {
                                       override fun onStateChanged(state: Boolean) {
                                         if (logger.isTraceEnabled) logger.trace(STATE_CHANGE_LOG_PREFIX + state)
                                         _enabled.set(state)
                                       }
                                     })
  }

  /**
   * Polls the registered wires until the given lifetime's coroutine is cancelled, and publishes
   * text on the UI thread.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      // isActive stops the loop once cancelled. The delay also throws on cancellation, so the loop
      // exits at either point.
      while (isActive) {
        launchChildOnUi {
          transportSpeedStateProperty.set(
            WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().registeredWires))
        }
        // The 500 ms pause gives about two refreshes per second. Each refresh launches a separate
        // UI child, so a slow UI thread can let them queue up.
        delay(500)
      }
    }
  }

  /**
   * Only properties that are not at their default are reset, across both ping delays and whatever
   * connectionConfigProperties currently returns.
   */
  open fun resetConfiguration() {
    getAllConfigProperties().forEach { it.takeIf { !it.isDefault }?.reset() }
  }

  val enabledProperty: IProperty<Boolean> get() = _enabled

  val pingsDirectProperty: IPropertyView<String> get() = _pingsToShow
  val pingUiProperty: IPropertyView<String> get() = _pingsUiToShow


  val delayPingDirectProperty: ConnectionConfigDurationProperty get() = _delayPingDirect
  val delayPingUiProperty: ConnectionConfigDurationProperty get() = _delayPingUi

  val transportSpeedStateProperty: IProperty<String> get() = _speedProperty
  val wireConnectionStateProperty: IPropertyView<String> get() = _wireConnectionState

  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>> get() = _connectionConfigProperties
  /**
   * Uses the open getter, so a subclass override of connectionConfigProperties is what gets reset.
   */
  private fun getAllConfigProperties(): Array<ConnectionConfigProperty<*>> = _pingDelayProperties + connectionConfigProperties

  /**
   * Each duration property writes its value and unit into the matching componentState field
   * whenever it changes.
   */
  private fun subscribeStateOnPropertiesChange() {
    _delayPingDirect.updateStatePropertyOnChange(lifetime, componentState.delayPingDirect)
    _delayPingUi.updateStatePropertyOnChange(lifetime, componentState.delayPingUi)
    connectionIdleTimeoutProperty.updateStatePropertyOnChange(lifetime,
                                                              componentState.connectionIdleTimeout)
    pingsIntervalProperty.updateStatePropertyOnChange(lifetime,
                                                      componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.updateStatePropertyOnChange(lifetime,
                                                                          componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Copies value and unit from componentState into each property, turning the Long value into text
   * for the editor.
   */
  private fun applyValuesFromState() {
    _delayPingDirect.applyStateProperty(componentState.delayPingDirect)
    _delayPingUi.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * The UI value passes through toTransportDelay before it reaches the property that feeds the
   * transports.
   */
  private fun onDirectPingDelayChanged(newDelay: Duration) {
    _delayPingDirectOneSide.set(newDelay.toTransportDelay())
  }

  private fun onUiPingDelayChanged(newDelay: Duration) {
    uiThreadDelayProcessor.setDelay(newDelay)
  }

  /**
   * At 1000 or more the value is divided by 1000 (1500 becomes 1.5), formatted, padded to 5
   * characters and given a suffix. Below that, for example 42, it is printed as "  42", padded to
   * 4 characters, with a different suffix.
   */
  private fun Int.delayPresentation(): String = if (this >= 1000) String.format(lookupString(-269742060 - -15443, 269742060 + 1642, 40858293625334L.toInt()), (this.toDouble() / 1000)).padStart(5) + lookupString(-269742060 - -15437, -269742060 - -2405, 40858293625334L.toInt())
  else toString().padStart(4) + lookupString(-269742060 - -15442, 269742060 - 9314, 40858293625334L.toInt())

  /**
   * Overwrites both text and unit, so any unsaved edit in the property is lost.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    this.value.set(property.value.toString())
    this.unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(lifetime: Lifetime,
                                                                             stateProperty: ConnectionConfigDurationStateProperty) {
    this.subscribeOnChange(lifetime) { durationEntry ->
      stateProperty.value = durationEntry.value.toLongOrNull() ?: 0L
      stateProperty.unit = durationEntry.unit
    }
  }

  companion object {
    // Packed string table; entries are unpacked here and decoded lazily by lookupString
    private val encryptedStrings: Array<String?> = arrayOfNulls<String>(27).also {
      // The count returned by the first call is the start index for the second, so the second
      // batch is appended after the first in the same 27-slot array.
      val count = unpackSegments("", 8, 59, it, 0)
      unpackSegments("", 13, 19, it, count)
    }
    private val decryptedStrings: Array<String?> = arrayOfNulls(27)

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    /**
     * Lists the units offered for durations, leaving out nanoseconds and microseconds.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    /**
     * The text is run through xorChars at creation, and the result is prepended to each trace
     * message in subscribeOnProxyState.
     */
    private val STATE_CHANGE_LOG_PREFIX: String = xorChars("", 109) {
      when (it) {
        0 -> 124; 1 -> 97; 2 -> 50; 3 -> 1; 4 -> 110; 5 -> 70
        else -> 92
      }
    }

    /**
     * Gives the per-position key for positions 0 to 5, with 36 for position 6. xorChars only
     * passes position % 7, so these are the only inputs.
     */
    private fun segmentKey(position: Int): Int = when (position) {
      0 -> 92; 1 -> 83; 2 -> 109; 3 -> 100; 4 -> 43; 5 -> 49
      else -> 36
    }

    private fun xorChars(text: String, key: Int, positionKey: (Int) -> Int): String {
      val chars = text.toCharArray()
      for (position in chars.indices) {
        // The effective key is key xor positionKey(position % 7). With key 109 at position 0
        // (positionKey 124), each character is xored with 17, and position 7 wraps back to
        // position 0's key.
        chars[position] = (chars[position].code xor (key xor positionKey(position % 7))).toChar()
      }
      // Interning gives a single shared instance for equal decoded strings.
      return String(chars).intern()
    }

    // Each segment after the first is prefixed by a char holding its length
    private fun unpackSegments(blob: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      if (blob.isEmpty()) return count
      var segmentLength = firstLength
      var position = 0
      while (true) {
        // With firstLength 8, characters 0 to 7 form the first entry. The character at position 8
        // gives the next length n, and that entry covers positions 9 to 8+n.
        target[count++] = xorChars(blob.substring(position, position + segmentLength), key, ::segmentKey)
        position += segmentLength
        if (position >= blob.length) return count
        // Stops only when a segment ends exactly at or past the end of the blob, so a trailing
        // length character with no data would make the next substring throw.
        segmentLength = blob[position].code
        position++
      }
    }

    /**
     * Callers pass the first character masked to 0..255. Inputs 0 to 254 have their own values
     * here, and 255 falls through to else.
     */
    private fun charOffset(first: Int): Int = when (first) {
      0 -> 47; 1 -> 208; 2 -> 143; 3 -> 119; 4 -> 255; 5 -> 46; 6 -> 31; 7 -> 120; 8 -> 40; 9 -> 150
      10 -> 160; 11 -> 137; 12 -> 159; 13 -> 146; 14 -> 222; 15 -> 240; 16 -> 80; 17 -> 117; 18 -> 209; 19 -> 195
      20 -> 4; 21 -> 221; 22 -> 17; 23 -> 216; 24 -> 28; 25 -> 136; 26 -> 112; 27 -> 168; 28 -> 106; 29 -> 59
      30 -> 181; 31 -> 252; 32 -> 139; 33 -> 115; 34 -> 161; 35 -> 224; 36 -> 177; 37 -> 231; 38 -> 204; 39 -> 78
      40 -> 254; 41 -> 37; 42 -> 60; 43 -> 22; 44 -> 39; 45 -> 7; 46 -> 226; 47 -> 141; 48 -> 19; 49 -> 74
      50 -> 202; 51 -> 170; 52 -> 247; 53 -> 227; 54 -> 67; 55 -> 243; 56 -> 174; 57 -> 8; 58 -> 69; 59 -> 63
      60 -> 42; 61 -> 89; 62 -> 173; 63 -> 192; 64 -> 75; 65 -> 114; 66 -> 105; 67 -> 155; 68 -> 72; 69 -> 184
      70 -> 232; 71 -> 127; 72 -> 13; 73 -> 49; 74 -> 251; 75 -> 97; 76 -> 219; 77 -> 23; 78 -> 25; 79 -> 118
      80 -> 189; 81 -> 244; 82 -> 213; 83 -> 101; 84 -> 171; 85 -> 196; 86 -> 166; 87 -> 134; 88 -> 182; 89 -> 241
      90 -> 10; 91 -> 238; 92 -> 249; 93 -> 151; 94 -> 111; 95 -> 113; 96 -> 248; 97 -> 126; 98 -> 90; 99 -> 26
      100 -> 176; 101 -> 41; 102 -> 96; 103 -> 102; 104 -> 107; 105 -> 235; 106 -> 186; 107 -> 148; 108 -> 179; 109 -> 55
      110 -> 210; 111 -> 92; 112 -> 187; 113 -> 103; 114 -> 211; 115 -> 30; 116 -> 11; 117 -> 215; 118 -> 191; 119 -> 99
      120 -> 206; 121 -> 225; 122 -> 230; 123 -> 175; 124 -> 68; 125 -> 1; 126 -> 214; 127 -> 70; 128 -> 51; 129 -> 199
      130 -> 145; 131 -> 239; 132 -> 165; 133 -> 91; 134 -> 100; 135 -> 245; 136 -> 56; 137 -> 6; 138 -> 180; 139 -> 32
      140 -> 220; 141 -> 223; 142 -> 61; 143 -> 123; 144 -> 217; 145 -> 236; 146 -> 131; 147 -> 81; 148 -> 142; 149 -> 198
      150 -> 132; 151 -> 83; 152 -> 94; 153 -> 34; 154 -> 57; 155 -> 128; 156 -> 153; 157 -> 178; 158 -> 50; 159 -> 24
      160 -> 27; 161 -> 104; 162 -> 52; 163 -> 95; 164 -> 154; 165 -> 116; 166 -> 20; 167 -> 86; 168 -> 12; 169 -> 149
      170 -> 88; 171 -> 85; 172 -> 185; 173 -> 77; 174 -> 157; 175 -> 93; 176 -> 108; 177 -> 3; 178 -> 163; 179 -> 109
      180 -> 129; 181 -> 15; 182 -> 33; 183 -> 29; 184 -> 246; 185 -> 169; 186 -> 229; 187 -> 62; 188 -> 87; 189 -> 125
      190 -> 71; 191 -> 233; 192 -> 194; 193 -> 44; 194 -> 207; 195 -> 172; 196 -> 147; 197 -> 16; 198 -> 205; 199 -> 190
      200 -> 200; 201 -> 188; 202 -> 84; 203 -> 253; 204 -> 0; 205 -> 138; 206 -> 14; 207 -> 124; 208 -> 140; 209 -> 38
      210 -> 237; 211 -> 2; 212 -> 167; 213 -> 110; 214 -> 197; 215 -> 35; 216 -> 43; 217 -> 9; 218 -> 152; 219 -> 133
      220 -> 82; 221 -> 36; 222 -> 144; 223 -> 54; 224 -> 66; 225 -> 250; 226 -> 65; 227 -> 48; 228 -> 18; 229 -> 218
      230 -> 58; 231 -> 73; 232 -> 156; 233 -> 121; 234 -> 228; 235 -> 53; 236 -> 164; 237 -> 64; 238 -> 79; 239 -> 242
      240 -> 98; 241 -> 203; 242 -> 5; 243 -> 193; 244 -> 158; 245 -> 45; 246 -> 135; 247 -> 130; 248 -> 122; 249 -> 21
      250 -> 234; 251 -> 212; 252 -> 162; 253 -> 76; 254 -> 183
      else -> 201
    }

    // Decodes the table entry picked by selector and salt once and caches the result
    private fun lookupString(selector: Int, keySeed: Int, salt: Int): String {
      // Only the low 16 bits of selector xor salt xor the constant are kept. The result must fall
      // within 0..26, otherwise the array access throws.
      val index = (selector xor salt xor 0xffffad9a.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        // A missing table entry returns "" without caching, so it is looked up again on every
        // call.
        val chars = (encryptedStrings[index] ?: return "").toCharArray()
        // The first character's low byte picks an offset that is subtracted from both starting
        // keys.
        val offset = charOffset(chars[0].code and 0xff)
        val mixed = keySeed xor salt
        // The even key starts from the low byte of keySeed xor salt, minus the offset, wrapped
        // into 0..255. For example, a low byte of 10 with offset 47 gives -37, which becomes 219.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) evenKey += 256
        // The odd key uses the second byte of keySeed xor salt in the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the key right by 3 bits within a byte (0x12 becomes 0x42), then mixes in the
            // character just decoded. Each later character therefore depends on every earlier one
            // of the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Caching in decryptedStrings means each index is decoded only once. Later calls return
        // the stored string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

}
