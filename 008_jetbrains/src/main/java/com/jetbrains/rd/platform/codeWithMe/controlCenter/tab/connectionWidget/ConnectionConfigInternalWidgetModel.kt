/*
 * Backs a connection-settings widget. It exposes reactive properties for ping readings, user-set
 * ping delays, connection timeouts, wire state and transport speed, and passes edits on to the
 * session's transport. At construction, the saved widget state is copied into the editable
 * durations, and each duration then writes later edits back to that state. The direct ping delay
 * is halved and sent to the current session's ping sink, and also to any watched wire when it
 * connects; the UI delay goes to a delay processor. Whether delays reach a wire depends on the
 * widget service's enabled flag, which enabledProperty and the message-bus listener keep in sync.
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
import com.jetbrains.rd.platform.codeWithMe.client.protocol.config.ClientServices
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigDurationProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionConfigProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.property.ConnectionPropertyFactory
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigDurationStateProperty
import com.jetbrains.rd.platform.codeWithMe.controlCenter.tab.connectionWidget.state.ConnectionConfigurationWidgetState
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectingState
import com.jetbrains.rd.platform.codeWithMe.transport.wire.registry.ClientWireRegistry
import com.jetbrains.rd.platform.codeWithMe.transport.wire.registry.WireConnectionEntry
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

@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(
  protected val lifetime: Lifetime,
  private val project: Project,
) {

  /**
   * Starts from the service's enabled flag; the init block writes each later change back to the
   * service.
   */
  val enabledProperty: IProperty<Boolean> = Property(
    service<ConnectionConfigurationWidgetService>().isEnabled
  )

  /**
   * Follows the direct ping source for the model's lifetime, turning each reading into text with
   * delayPresentation.
   */
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }
  /**
   * Same as the direct pings, but fed by the UI ping source.
   */
  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  /**
   * Holds half of the configured direct delay. It is read when pushing to the current session's
   * transport and whenever a watched wire connects.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  //delay to which server relies on
  val delayPingDirectProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      decodeString(1995016470 - 52648, -1995016470 + 40780, 31767878112034L.toInt()),
      unit = DurationUnit.MILLISECONDS
    ) {
      // Text that does not convert to a duration is ignored, so the last applied delay stays in
      // effect.
      it.toKotlinDurationOrNull()?.let(::onDirectPingDelayChanged)
    }

  //delay to support ui thread
  val delayPingUiProperty: ConnectionConfigDurationProperty =
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      decodeString(1995016470 - 52649, -1995016470 + 42621, 31767878112034L.toInt()),
      unit = DurationUnit.MILLISECONDS
    ) {
      it.toKotlinDurationOrNull()?.let(::onUiPingDelayChanged)
    }

  /**
   * Kept apart from the other settings so resetConfiguration still covers these two when a
   * subclass overrides connectionConfigProperties.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    delayPingDirectProperty,
    delayPingUiProperty
  )

  /**
   * Stays empty until startWireStatsUpdater runs; after that it is refreshed every 500 ms.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * Starts as the initial connecting state, then follows the current client's wire state as text.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(ConnectingState.Initial.toString()).apply {
    val wireStorage = getWireStorage()
    val clientEntry = wireStorage.get(ClientSessionsUtil.getCurrentSession(application).clientId)
    // With no entry for the current client, only an error is logged: the text keeps its initial
    // value and no wire is watched.
    if (clientEntry == null) {
      logger.error(decodeString(1995016470 - 52650, -1995016470 + 52237, 31767878112034L.toInt()))
    }
    else {
      clientEntry.connection().wire().connectionState().flowInto(lifetime, this) { it.toString() }
      // Every entry registered at this moment is watched, not just the current client's, so each
      // one gets the delay when it connects. Entries added later are not watched.
      wireStorage.allEntries().forEach { wireEntry ->
        wireEntry.connection().wire().connected.advise(lifetime) {
          wireConnectionStateProperty_handler(wireEntry, it)
        }
      }
    }
  }

  /**
   * Lazy, but created during construction because _connectionConfigProperties reads it; it starts
   * from ClientServices and writes accepted edits back there.
   */
  private val connectionIdleTimeoutProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ClientServices.connectionIdleTimeout()
    ) {
      it.toKotlinDurationOrNull()?.let { newValueDuration ->
        ClientServices.setConnectionIdleTimeout(newValueDuration)
      }
    }
  }

  private val pingsIntervalProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ClientServices.pingsInterval()
    ) {
      it.toKotlinDurationOrNull()?.let { newValueDuration ->
        ClientServices.setPingsInterval(newValueDuration)
      }
    }
  }
  private val transportLifetimeTerminationDelayProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(
      lifetime,
      ClientServices.transportLifetimeTerminationDelay()
    ) {
      it.toKotlinDurationOrNull()?.let { newValueDuration ->
        ClientServices.setTransportLifetimeTerminationDelay(newValueDuration)
      }
    }
  }

  /**
   * Building this array reads the three lazy properties above, so all three are created here in
   * declaration order.
   */
  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(
    connectionIdleTimeoutProperty,
    pingsIntervalProperty,
    transportLifetimeTerminationDelayProperty
  )

  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = this._connectionConfigProperties

  /**
   * Rebuilt on every read, so an overriding connectionConfigProperties is always included.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  /**
   * Read from the init block while the base class is still being constructed.
   */
  abstract val componentState: ConnectionConfigurationWidgetState

  abstract fun getWireStorage(): ClientWireRegistry
  abstract fun getDirectPings(project: Project): IPropertyView<Int>
  abstract fun getUiPings(project: Project): IPropertyView<Int>

  /**
   * Declared above init so it already exists when the UI delay callback runs during startup.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(
    lifetime = lifetime.coroutineScope
  )

  /**
   * In init this runs after applyValuesFromState, so loading the saved values happens before these
   * subscriptions exist.
   */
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

  /**
   * Touches the same five durations that subscribeStateOnPropertiesChange subscribes, each paired
   * with its own state field.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Properties already at their default are skipped. The set covers both ping delays plus whatever
   * connectionConfigProperties returns.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach {
      if (!it.isDefault) {
        it.reset()
      }
    }
  }

  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()

    // Started only after the saved values have been applied.
    uiThreadDelayProcessor.launchUiDelaysProcessor()

    // Null values are skipped. A state change that arrives through subscribeOnProxyState also ends
    // up here, via enabledProperty.
    enabledProperty.adviseNotNull(lifetime) {
      service<ConnectionConfigurationWidgetService>().isEnabled = it
    }

    // While the service is disabled, the value is still stored, and
    // wireConnectionStateProperty_handler can apply it on a later connect once enabled.
    delayPingDirectOneSideProperty.advise(lifetime) { delay ->
      val transportInfo = getWireStorage().getTransportInfo(ClientSessionsUtil.getCurrentSession(application).clientId)
      if (transportInfo == null) {
        logger.info(decodeString(1308078600 + 4018, 1308078600 - 7545, 110422301108715L.toInt()))
        return@advise
      }
      if (service<ConnectionConfigurationWidgetService>().isEnabled) {
        transportInfo.pingDelaySink().setPingDelay(delay)
      }
    }
  }

  /**
   * Uses its own lifetime, so this subscription can end before the model's lifetime does.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(
      lifetime,
      ConnectionConfigurationWidgetInternalListener.TOPIC,
      object : ConnectionConfigurationWidgetInternalListener {
        override fun onStateChanged(state: Boolean) {
          logger.trace { "$stateChangedTraceMessage$state" }
          this@ConnectionConfigInternalWidgetModel.enabledProperty.set(state)
        }
      }
    )
  }

  /**
   * Runs until the lifetime cancels the coroutine. Each pass schedules the text update on the UI
   * thread and then waits 500 ms, so the text changes about twice a second.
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

  //region general

  // one side of the direct connection gets half of the measured ping delay
  private fun onDirectPingDelayChanged(delay: Duration) {
    // For example, a configured 300 ms gives 150 ms for each side.
    delayPingDirectOneSideProperty.set(delay / 2)
  }

  /**
   * Unlike the direct delay, the UI delay is passed on whole, not halved.
   */
  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * At or above 1000 the value is shown in seconds: 1500 passes 1.5 to the format and pads the
   * result to five chars. Below that, 42 becomes "  42" before the suffix.
   */
  private fun delayPresentation(valueMs: Int): String {
    val salt = 95876620894999L.toInt()
    return if (valueMs >= 1000) {
      String.format(decodeString(-65928210 - 6297, 65928210 + 2472, salt), valueMs / 1000.0).padStart(5) +
      decodeString(-65928210 - 6299, -65928210 - 4992, salt)
    }
    else {
      valueMs.toString().padStart(4) + decodeString(-65928210 - 6298, 65928210 + 30971, salt)
    }
  }

  /**
   * The Long value is stored as text, so 250 becomes "250", and the unit is copied unchanged.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    value.set(property.value.toString())
    unit.set(property.unit)
  }

  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(
    lifetime: Lifetime,
    stateProperty: ConnectionConfigDurationStateProperty
  ) {
    subscribeOnChange(lifetime) {
      // Text that is not a number, such as "abc", is saved as 0.
      stateProperty.value = it.value.toLongOrNull() ?: 0
      stateProperty.unit = it.unit
    }
  }

  //endregion

  private fun wireConnectionStateProperty_handler(
    wireEntry: WireConnectionEntry,
    connection: Boolean
  ) {
    // Only connect events matter. Disconnects, a disabled widget, and wires without transport info
    // leave the wire untouched.
    if (!connection) return
    if (!service<ConnectionConfigurationWidgetService>().isEnabled) return

    val config = wireEntry.connection().wire().transportInfo() ?: return
    val delayPingDirect = delayPingDirectOneSideProperty.value
    config.pingDelaySink()?.setPingDelay(delayPingDirect)
  }

  companion object {

    // encoded string constants, decoded on first use by decodeString
    private val encodedStrings: Array<String?> = readEncodedStrings()
    /**
     * Parallel to encodedStrings by index; each slot is decoded once and then reused.
     */
    private val decodedStrings = arrayOfNulls<String>(27)

    private val logger = Logger.getInstance(Companion::class.java)

    /**
     * DurationUnit ordering leaves five units: milliseconds, seconds, minutes, hours and days.
     */
    val durationUnitValues: List<DurationUnit> = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    private val stateChangedTraceMessage = xorChunk("", 114, ::traceMessageKey)

    // each blob holds length-prefixed chunks, the first chunk length is given separately
    private fun readEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(27)
      var count = 0
      // Each triple gives a blob, its first chunk length and its XOR mask; the chunks from both
      // blobs fill a single array one after another.
      for ((blob, firstLength, mask) in arrayOf(Triple("", 8, 6), Triple("", 13, 57))) {
        var length = firstLength
        var offset = 0
        while (true) {
          strings[count++] = xorChunk(blob.substring(offset, offset + length), mask, ::tableKey)
          offset += length
          if (offset >= blob.length) break
          // The char that follows a chunk gives the next chunk's length and is then skipped. For
          // example, an 8-char chunk spans offsets 0..7, the length sits at 8 and the next chunk
          // starts at 9.
          length = blob[offset].code
          offset++
        }
      }
      return strings
    }

    /**
     * Each char is XORed with mask xor key(position % 7), so the key repeats every seven chars.
     * Running the result through again with the same mask and key restores the input.
     */
    private fun xorChunk(chunk: String, mask: Int, key: (Int) -> Int): String {
      val chars = chunk.toCharArray()
      for (position in chars.indices) {
        chars[position] = (chars[position].code xor (mask xor key(position % 7))).toChar()
      }
      return String(chars).intern()
    }

    /**
     * Supplies the per-position key for positions 0 to 6, as used by readEncodedStrings.
     */
    private fun tableKey(position: Int): Int = when (position) {
      0 -> 3
      1 -> 53
      2 -> 115
      3 -> 56
      4 -> 62
      5 -> 118
      else -> 84
    }

    /**
     * A separate seven-position key, used only for the trace message.
     */
    private fun traceMessageKey(position: Int): Int = when (position) {
      0 -> 80
      1 -> 95
      2 -> 32
      3 -> 106
      4 -> 15
      5 -> 93
      else -> 112
    }

    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The low 16 bits choose the slot, and that slot must be below 27 or the array access fails.
      val index = (selector xor salt xor 0xffffa849.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The shift comes from the low byte of the first encoded char, so each string carries its
        // own shift.
        val shift = stringKeyShift(chars[0].code and 0xff)
        val mixed = seed xor salt
        // Wraps into 0..255: a low byte of 10 with a shift of 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key is built the same way from bits 8 to 15 of the mixed value.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and XORed with the char just decoded, so
            // each char depends on the earlier ones at the same parity. For example, a key of 1
            // rotates to 32.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same index return at once.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    /**
     * Covers inputs 0 to 254; any other value, including 255, gives 160.
     */
    private fun stringKeyShift(value: Int): Int = when (value) {
      0 -> 122; 1 -> 140; 2 -> 130; 3 -> 231; 4 -> 89; 5 -> 90; 6 -> 31; 7 -> 201; 8 -> 241; 9 -> 43
      10 -> 97; 11 -> 112; 12 -> 113; 13 -> 23; 14 -> 5; 15 -> 154; 16 -> 175; 17 -> 185; 18 -> 53; 19 -> 79
      20 -> 124; 21 -> 65; 22 -> 8; 23 -> 18; 24 -> 202; 25 -> 198; 26 -> 187; 27 -> 14; 28 -> 162; 29 -> 81
      30 -> 88; 31 -> 134; 32 -> 96; 33 -> 192; 34 -> 41; 35 -> 139; 36 -> 47; 37 -> 110; 38 -> 234; 39 -> 36
      40 -> 24; 41 -> 141; 42 -> 166; 43 -> 12; 44 -> 39; 45 -> 70; 46 -> 177; 47 -> 238; 48 -> 235; 49 -> 32
      50 -> 182; 51 -> 123; 52 -> 156; 53 -> 84; 54 -> 172; 55 -> 105; 56 -> 125; 57 -> 82; 58 -> 114; 59 -> 107
      60 -> 15; 61 -> 146; 62 -> 133; 63 -> 248; 64 -> 111; 65 -> 58; 66 -> 151; 67 -> 210; 68 -> 57; 69 -> 2
      70 -> 181; 71 -> 119; 72 -> 218; 73 -> 245; 74 -> 157; 75 -> 200; 76 -> 59; 77 -> 1; 78 -> 63; 79 -> 150
      80 -> 136; 81 -> 109; 82 -> 217; 83 -> 224; 84 -> 220; 85 -> 16; 86 -> 237; 87 -> 148; 88 -> 127; 89 -> 44
      90 -> 86; 91 -> 206; 92 -> 214; 93 -> 232; 94 -> 155; 95 -> 128; 96 -> 71; 97 -> 242; 98 -> 4; 99 -> 93
      100 -> 138; 101 -> 49; 102 -> 64; 103 -> 120; 104 -> 255; 105 -> 54; 106 -> 121; 107 -> 29; 108 -> 0; 109 -> 38
      110 -> 67; 111 -> 76; 112 -> 179; 113 -> 252; 114 -> 194; 115 -> 34; 116 -> 22; 117 -> 170; 118 -> 191; 119 -> 27
      120 -> 247; 121 -> 87; 122 -> 101; 123 -> 205; 124 -> 209; 125 -> 144; 126 -> 20; 127 -> 213; 128 -> 143; 129 -> 216
      130 -> 244; 131 -> 98; 132 -> 61; 133 -> 223; 134 -> 83; 135 -> 215; 136 -> 211; 137 -> 28; 138 -> 78; 139 -> 19
      140 -> 240; 141 -> 52; 142 -> 246; 143 -> 186; 144 -> 153; 145 -> 80; 146 -> 208; 147 -> 203; 148 -> 145; 149 -> 167
      150 -> 108; 151 -> 45; 152 -> 174; 153 -> 116; 154 -> 17; 155 -> 178; 156 -> 77; 157 -> 46; 158 -> 94; 159 -> 118
      160 -> 183; 161 -> 129; 162 -> 33; 163 -> 250; 164 -> 3; 165 -> 180; 166 -> 239; 167 -> 9; 168 -> 75; 169 -> 50
      170 -> 99; 171 -> 69; 172 -> 149; 173 -> 103; 174 -> 37; 175 -> 142; 176 -> 10; 177 -> 117; 178 -> 62; 179 -> 13
      180 -> 115; 181 -> 173; 182 -> 55; 183 -> 169; 184 -> 228; 185 -> 222; 186 -> 199; 187 -> 219; 188 -> 152; 189 -> 236
      190 -> 190; 191 -> 92; 192 -> 132; 193 -> 249; 194 -> 100; 195 -> 91; 196 -> 165; 197 -> 68; 198 -> 35; 199 -> 40
      200 -> 251; 201 -> 229; 202 -> 230; 203 -> 30; 204 -> 6; 205 -> 66; 206 -> 7; 207 -> 204; 208 -> 131; 209 -> 56
      210 -> 126; 211 -> 11; 212 -> 104; 213 -> 188; 214 -> 226; 215 -> 106; 216 -> 72; 217 -> 195; 218 -> 189; 219 -> 176
      220 -> 42; 221 -> 60; 222 -> 25; 223 -> 168; 224 -> 163; 225 -> 51; 226 -> 207; 227 -> 159; 228 -> 193; 229 -> 48
      230 -> 135; 231 -> 147; 232 -> 197; 233 -> 137; 234 -> 164; 235 -> 171; 236 -> 161; 237 -> 26; 238 -> 227; 239 -> 221
      240 -> 74; 241 -> 254; 242 -> 85; 243 -> 243; 244 -> 21; 245 -> 253; 246 -> 196; 247 -> 102; 248 -> 158; 249 -> 184
      250 -> 233; 251 -> 225; 252 -> 212; 253 -> 95; 254 -> 73
      else -> 160
    }
  }
}
