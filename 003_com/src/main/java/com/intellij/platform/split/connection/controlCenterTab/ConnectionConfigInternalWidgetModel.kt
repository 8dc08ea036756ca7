/*
 * Backs a connection settings widget with reactive properties. Ping readings from abstract sources
 * become display text. Edited connection timeouts go into ConnectionTimeouts.TimeConfig, and the
 * direct ping delay goes to wire connection states. The wire state and transfer stats are mirrored
 * as text. Construction loads saved values from componentState before subscribing the properties
 * to write back, then starts the UI delay processor and ties enabledProperty to the widget
 * service. Callers start the proxy-state subscription and the stats updater themselves, each with
 * its own lifetime.
 */
package com.intellij.platform.split.connection.controlCenterTab

import com.intellij.openapi.application.EDT
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.adviseSuspend
import com.intellij.openapi.rd.util.launchChildOnUi
import com.intellij.openapi.rd.util.launchNonUrgentBackground
import com.intellij.platform.split.connection.config.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationEntry
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigDurationProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionConfigProperty
import com.intellij.platform.split.connection.controlCenterTab.property.ConnectionPropertyFactory
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigDurationStateProperty
import com.intellij.platform.split.connection.controlCenterTab.state.ConnectionConfigurationWidgetState
import com.intellij.platform.split.connection.wire.WireState
import com.intellij.platform.split.connection.registry.WireEntry
import com.intellij.platform.split.connection.wire.storage.entries.WireStorage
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

/**
 * Model shared by widget variants; subclasses provide the ping sources, the wire storage and the
 * persisted componentState, and all of these are read while this base class is being constructed.
 */
@ApiStatus.Internal
abstract class ConnectionConfigInternalWidgetModel(protected val lifetime: Lifetime, private val project: Project) {
  /**
   * Seeded from the service's enabled flag. The init block writes every later non-null change back
   * to the service, and subscribeOnProxyState feeds changes in from the message bus.
   */
  val enabledProperty: IProperty<Boolean> = Property(service<ConnectionConfigurationWidgetService>().isEnabled)

  /**
   * Source of UI ping values. It is read once during construction with the constructor's project,
   * and each value is turned into text by delayPresentation.
   */
  abstract fun getUiPings(project: Project): IPropertyView<Int>

  abstract fun getDirectPings(project: Project): IPropertyView<Int>

  /**
   * flowInto keeps this text in step with the direct ping source for the lifetime, mapping each
   * integer through delayPresentation; it starts as an empty string.
   */
  val pingsDirectProperty: IProperty<String> = Property("").apply {
    getDirectPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  val pingUiProperty: IProperty<String> = Property("").apply {
    getUiPings(project).flowInto(lifetime, this) { delayPresentation(it) }
  }

  /**
   * Holds the direct delay after toTransportDelay. The init block pushes each new value to the
   * current client's wire, and wireConnectionStateChanged reads the latest value when any wire
   * connects.
   */
  private val delayPingDirectOneSideProperty: IProperty<Duration> = Property(Duration.ZERO)

  /**
   * When the entry converts to a Duration, the new value goes to onDirectPingDelayChanged; entries
   * that do not convert are ignored by the labelled return.
   */
  val delayPingDirectProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-88341180 - -24559, 88341180 - 24246, 18678901112657L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { onDirectPingDelayChanged(it.toKotlinDurationOrNull() ?: return@createDurationProperty) }

  /**
   * Same shape as the direct delay, but a valid value is handed to the UI delay processor instead
   * of a wire.
   */
  val delayPingUiProperty = ConnectionPropertyFactory.createDurationProperty(
    lifetime,
    decryptString(-88341180 - -24556, -88341180 - -94, 18678901112657L.toInt()),
    unit = DurationUnit.MILLISECONDS
  ) { onUiPingDelayChanged(it.toKotlinDurationOrNull() ?: return@createDurationProperty) }

  /**
   * Ping delay properties are kept apart from connectionConfigProperties, so subclasses overriding
   * that list still have these reset by resetConfiguration.
   */
  private val _pingDelayProperties: Array<ConnectionConfigProperty<*>> = arrayOf(delayPingDirectProperty, delayPingUiProperty)

  /**
   * Refreshed on the UI thread about every 500 ms once startWireStatsUpdater runs.
   */
  val transportSpeedStateProperty: IProperty<String> = Property("")

  /**
   * Starts with the text of WireState.EmptyState. If no entry matches the current session's client
   * id, an error is logged and the labelled return also skips the per-wire connected listeners
   * below.
   */
  val wireConnectionStateProperty: IProperty<String> = Property(WireState.EmptyState.toString()).apply {
    val storage = wireStorage
    val ownEntry = storage.find(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (ownEntry == null) {
      logger.error(decryptString(-88341180 - -24557, 88341180 - 25086, 18678901112657L.toInt()))
      return@apply
    }

    // State changes of the own wire are delivered on the EDT dispatcher and stored as their string
    // form.
    ownEntry.connection().wire().stateSource().adviseSuspend(lifetime, Dispatchers.EDT) { set(it.toString()) }

    // Only entries listed in storage at this moment get a connected listener; each true value may
    // push the direct delay to that wire.
    storage.all.forEach { wireEntry ->
      wireEntry.connection().wire().connected.advise(lifetime) { connected ->
        wireConnectionStateChanged(wireEntry, connected)
      }
    }
  }

  /**
   * Created on first access. Each timeout property's callback forwards valid entries to
   * ConnectionTimeouts.TimeConfig. The _connectionConfigProperties initializer touches all three,
   * so they exist once construction is done.
   */
  private val connectionIdleTimeoutProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionTimeouts.TimeConfig.connectionIdleTimeoutKey()) { connectionIdleTimeoutPropertyDelegate(it) }
  }

  private val pingsIntervalProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionTimeouts.TimeConfig.pingsIntervalKey()) { pingsIntervalPropertyDelegate(it) }
  }

  private val transportLifetimeTerminationDelayProperty: ConnectionConfigDurationProperty by lazy {
    ConnectionPropertyFactory.createDurationProperty(lifetime, ConnectionTimeouts.TimeConfig.terminationDelayKey()) { transportLifetimeTerminationDelayPropertyDelegate(it) }
  }

  abstract val wireStorage: WireStorage

  /**
   * The subscription lives as long as the given lifetime. Each state event is traced and copied
   * into enabledProperty, which in turn updates the service.
   */
  fun subscribeOnProxyState(lifetime: Lifetime) {
    application.messageBus.subscribe(lifetime, ConnectionConfigurationWidgetInternalListener.TOPIC, object : ConnectionConfigurationWidgetInternalListener {
      private val traceMessage = xorDecode("", 1) {
        when (it) {
          0 -> 68; 1 -> 18; 2 -> 76; 3 -> 11; 4 -> 85; 5 -> 78
          else -> 3
        }
      }

      override fun onStateChanged(state: Boolean) {
        logger.trace { "$traceMessage$state" }
        enabledProperty.set(state)
      }
    })
  }

  /**
   * Loops until the coroutine is cancelled with the lifetime. Each pass launches a UI child to
   * recompute the stats text and then waits 500 ms without waiting for that child.
   */
  fun startWireStatsUpdater(lifetime: Lifetime) {
    lifetime.launchNonUrgentBackground {
      while (isActive) {
        launchChildOnUi {
          updateWireStats()
        }
        delay(500)
      }
    }
  }

  /**
   * Walks both the ping delays and the current connectionConfigProperties, resetting only
   * properties that are not already at their default.
   */
  open fun resetConfiguration() {
    _allConfigProperties.forEach {
      if (it.isDefault) return@forEach

      it.reset()
    }
  }

  private val _connectionConfigProperties: Array<ConnectionConfigProperty<*>> = arrayOf(connectionIdleTimeoutProperty, pingsIntervalProperty, transportLifetimeTerminationDelayProperty)

  /**
   * Open so subclasses can replace the set of timeout properties shown and reset.
   */
  open val connectionConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _connectionConfigProperties

  /**
   * A getter, so each access builds a new array from the current override.
   */
  private val _allConfigProperties: Array<ConnectionConfigProperty<*>>
    get() = _pingDelayProperties + connectionConfigProperties

  abstract val componentState: ConnectionConfigurationWidgetState

  /**
   * Installs the write-back from each widget property into its matching componentState field.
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
   * Copies saved values and units into the widget properties; it runs before the write-back
   * subscriptions exist, so loading does not pass through those handlers.
   */
  private fun applyValuesFromState() {
    delayPingDirectProperty.applyStateProperty(componentState.delayPingDirect)
    delayPingUiProperty.applyStateProperty(componentState.delayPingUi)
    connectionIdleTimeoutProperty.applyStateProperty(componentState.connectionIdleTimeout)
    pingsIntervalProperty.applyStateProperty(componentState.pingsInterval)
    transportLifetimeTerminationDelayProperty.applyStateProperty(componentState.transportLifetimeTerminationDelay)
  }

  /**
   * Only records the converted delay; delivery to wires happens through the advise set up in init.
   */
  private fun onDirectPingDelayChanged(delay: Duration) {
    delayPingDirectOneSideProperty.set(delay.toTransportDelay())
  }

  /**
   * Runs in the lifetime's coroutine scope and must exist before init calls
   * launchUiDelaysProcessor, which its place above init ensures.
   */
  private val uiThreadDelayProcessor = ConnectionWidgetDelayableUiProcessor(lifetime.coroutineScope)

  /**
   * The order matters: state is applied first, then the write-back is subscribed, then the
   * processor starts, and only then are service and wire listeners attached.
   */
  init {
    applyValuesFromState()
    subscribeStateOnPropertiesChange()
    uiThreadDelayProcessor.launchUiDelaysProcessor()
    enabledProperty.adviseNotNull(lifetime) {
      service<ConnectionConfigurationWidgetService>().isEnabled = it
    }
    delayPingDirectOneSideProperty.advise(lifetime) { pingDelayAdvised(it) }
  }

  private fun onUiPingDelayChanged(delay: Duration) {
    uiThreadDelayProcessor.setDelay(delay)
  }

  /**
   * Builds the text from every wire currently registered with WireStatsRegistryService.
   */
  private fun updateWireStats() {
    transportSpeedStateProperty.set(WireStatsPresentationUtil.getWireStatsPresentableText(WireStatsRegistryService.getInstance().registeredWires))
  }

  /**
   * Values of 1000 or more are shown in seconds through a format string, padded to five
   * characters; smaller values are shown as raw milliseconds padded to four. For example, 1500 is
   * passed to the format as 1.5, and 250 becomes " 250" before its suffix.
   */
  private fun delayPresentation(valueMs: Int): String {
    return if (valueMs >= 1000) {
      decryptString(405268440 + 12884, 405268440 + 21859, 132761328779328L.toInt()).format(valueMs / 1000.0).padStart(5, ' ') +
      decryptString(405268440 + 12882, -405268440 - 24570, 132761328779328L.toInt())
    } else {
      "$valueMs".padStart(4, ' ') + decryptString(405268440 + 12885, 405268440 + (-32194).toChar().code, 132761328779328L.toInt())
    }
  }

  /**
   * The long is stored as its decimal text, matching the string-based value of the duration
   * property.
   */
  protected fun ConnectionConfigDurationProperty.applyStateProperty(property: ConnectionConfigDurationStateProperty) {
    this.value.set(property.value.toString())
    this.unit.set(property.unit)
  }

  /**
   * Each change is saved to the state object; text that is not a valid long is saved as 0.
   */
  protected fun ConnectionConfigDurationProperty.updateStatePropertyOnChange(lifetime: Lifetime, stateProperty: ConnectionConfigDurationStateProperty) {
    this.subscribeOnChange(lifetime) { entry ->
      stateProperty.value = entry.value.toLongOrNull() ?: 0L
      stateProperty.unit = entry.unit
    }
  }

  /**
   * Each delegate ignores entries that do not convert to a Duration, leaving the previous
   * TimeConfig value in place.
   */
  private fun connectionIdleTimeoutPropertyDelegate(durationEntry: ConnectionConfigDurationEntry) {
    ConnectionTimeouts.TimeConfig.setConnectionIdleTimeout(durationEntry.toKotlinDurationOrNull() ?: return)
  }

  private fun pingsIntervalPropertyDelegate(durationEntry: ConnectionConfigDurationEntry) {
    ConnectionTimeouts.TimeConfig.setPingsInterval(durationEntry.toKotlinDurationOrNull() ?: return)
  }

  private fun transportLifetimeTerminationDelayPropertyDelegate(durationEntry: ConnectionConfigDurationEntry) {
    ConnectionTimeouts.TimeConfig.setTransportLifetimeTerminationDelay(durationEntry.toKotlinDurationOrNull() ?: return)
  }

  /**
   * The delay is applied only on a transition to connected, only while the widget is enabled, and
   * only if the wire has a session with a connection state.
   */
  private fun wireConnectionStateChanged(wireEntry: WireEntry, connected: Boolean) {
    if (!connected) return

    if (!service<ConnectionConfigurationWidgetService>().isEnabled) return

    val session = wireEntry.connection().wire().session() ?: return

    val connectionState = session.connectionState() ?: return

    connectionState.setDelay(delayPingDirectOneSideProperty.value)
  }

  /**
   * Looks up the current client's wire state. If it is missing, an info message is logged and the
   * delay is dropped. The delay is also dropped while the widget is disabled.
   */
  private fun pingDelayAdvised(delay: Duration) {
    val ownWireEntry = wireStorage.findState(ClientSessionsUtil.getCurrentSession(application).clientId)
    if (ownWireEntry == null) {
      logger.info(decryptString(-1493935860 - -(-19156).toChar().code, 1493804790 + (-6134).toChar().code, 5842649388104L.toInt()))
      return
    }

    if (!service<ConnectionConfigurationWidgetService>().isEnabled) return

    ownWireEntry.connectionState().setDelay(delay)
  }

  companion object {
    // Strings are stored encrypted and decoded on first use
    private val encryptedStrings: Array<String?> = loadEncryptedStrings()
    /**
     * Lazily filled cache with one slot per encrypted string; an index outside the 26 slots
     * throws.
     */
    private val decryptedStrings = arrayOfNulls<String>(26)

    private val logger = logger<Companion>()

    /**
     * Drops the two sub-millisecond units, leaving the five from milliseconds to days for unit
     * choices.
     */
    val durationUnitValues = DurationUnit.entries.filter { it != DurationUnit.NANOSECONDS && it != DurationUnit.MICROSECONDS }

    /**
     * Fills the shared string table from two chunk runs with different first lengths and keys. The
     * second run starts at the slot count returned by the first.
     */
    private fun loadEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(26)
      val count = decodeChunks("", 8, 86, strings, 0)
      decodeChunks("", 13, 106, strings, count)
      return strings
    }

    // Each chunk after the first is prefixed by a char holding its length
    private fun decodeChunks(data: String, firstLength: Int, key: Int, into: Array<String?>, from: Int): Int {
      // count is the next free slot in the target array and is returned as the number of slots
      // filled so far.
      var count = from
      var length = firstLength
      var start = 0
      while (true) {
        into[count++] = xorDecode(data.substring(start, start + length), key, ::chunkSalt)
        start += length
        // Stops when the read position reaches the end of the data; otherwise the char at that
        // position gives the next chunk's length and is skipped.
        if (start >= data.length) return count
        length = data[start].code
        start++
      }
    }

    /**
     * Supplies the per-position salt for xorDecode, which calls it with positions 0 to 6 only.
     */
    private fun chunkSalt(index: Int): Int = when (index) {
      0 -> 26; 1 -> 126; 2 -> 111; 3 -> 53; 4 -> 121; 5 -> 106
      else -> 113
    }

    /**
     * Each char is XORed with the key combined with the salt for its position modulo 7, and the
     * result is interned.
     */
    private fun xorDecode(data: String, key: Int, salt: (Int) -> Int): String {
      val chars = data.toCharArray()
      var index = 0
      do {
        chars[index] = (chars[index].code xor (key xor salt(index % 7))).toChar()
        index++
      } while (index < chars.size)
      return String(chars).intern()
    }

    /**
     * Decodes one table entry on first request and caches it; later calls with the same derived
     * index return the cached string.
     */
    private fun decryptString(first: Int, second: Int, seed: Int): String {
      // Only the low 16 bits of the mixed first argument pick the slot.
      val index = (first xor seed xor 0xffff9a67.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the stored first char selects a salt that is subtracted from both
        // starting keys.
        val salt = tableSalt(chars[0].code and 0xff)
        val mixed = second xor seed
        // The key bytes come from the low and second bytes of second XOR seed. A negative
        // difference wraps into 0..255; for example, a key byte of 10 with salt 30 gives -20 and
        // then 236.
        var evenKey = (mixed and 0xff) - salt
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - salt
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Even and odd positions keep separate keys. Each step rotates the key right by three
            // bits within a byte and XORs in the decoded char. For example, a key of 11 rotates to
            // 97 before the XOR.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interning lets repeated lookups of the same slot share one string instance.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * Maps a byte value to a salt byte; inputs 0 to 254 have explicit entries and anything else
     * falls to the else branch.
     */
    private fun tableSalt(index: Int): Int = when (index) {
      0 -> 225; 1 -> 137; 2 -> 2; 3 -> 140; 4 -> 75; 5 -> 163; 6 -> 246; 7 -> 228
      8 -> 242; 9 -> 89; 10 -> 189; 11 -> 77; 12 -> 19; 13 -> 142; 14 -> 38; 15 -> 158
      16 -> 74; 17 -> 1; 18 -> 91; 19 -> 219; 20 -> 9; 21 -> 248; 22 -> 145; 23 -> 182
      24 -> 35; 25 -> 46; 26 -> 116; 27 -> 54; 28 -> 17; 29 -> 221; 30 -> 171; 31 -> 10
      32 -> 100; 33 -> 151; 34 -> 14; 35 -> 41; 36 -> 57; 37 -> 214; 38 -> 104; 39 -> 161
      40 -> 73; 41 -> 39; 42 -> 112; 43 -> 168; 44 -> 50; 45 -> 51; 46 -> 255; 47 -> 12
      48 -> 108; 49 -> 63; 50 -> 6; 51 -> 223; 52 -> 30; 53 -> 109; 54 -> 173; 55 -> 7
      56 -> 243; 57 -> 237; 58 -> 205; 59 -> 115; 60 -> 220; 61 -> 96; 62 -> 250; 63 -> 86
      64 -> 147; 65 -> 65; 66 -> 217; 67 -> 148; 68 -> 143; 69 -> 198; 70 -> 56; 71 -> 20
      72 -> 251; 73 -> 254; 74 -> 183; 75 -> 218; 76 -> 167; 77 -> 83; 78 -> 197; 79 -> 139
      80 -> 152; 81 -> 150; 82 -> 227; 83 -> 178; 84 -> 201; 85 -> 160; 86 -> 101; 87 -> 186
      88 -> 62; 89 -> 204; 90 -> 21; 91 -> 184; 92 -> 156; 93 -> 133; 94 -> 33; 95 -> 200
      96 -> 58; 97 -> 123; 98 -> 215; 99 -> 61; 100 -> 206; 101 -> 48; 102 -> 211; 103 -> 231
      104 -> 15; 105 -> 97; 106 -> 98; 107 -> 164; 108 -> 253; 109 -> 146; 110 -> 210; 111 -> 203
      112 -> 212; 113 -> 43; 114 -> 121; 115 -> 191; 116 -> 127; 117 -> 42; 118 -> 180; 119 -> 122
      120 -> 25; 121 -> 170; 122 -> 155; 123 -> 34; 124 -> 16; 125 -> 236; 126 -> 207; 127 -> 22
      128 -> 70; 129 -> 32; 130 -> 64; 131 -> 239; 132 -> 226; 133 -> 128; 134 -> 132; 135 -> 192
      136 -> 194; 137 -> 27; 138 -> 172; 139 -> 13; 140 -> 135; 141 -> 134; 142 -> 229; 143 -> 59
      144 -> 45; 145 -> 187; 146 -> 209; 147 -> 68; 148 -> 249; 149 -> 234; 150 -> 53; 151 -> 94
      152 -> 69; 153 -> 117; 154 -> 131; 155 -> 92; 156 -> 29; 157 -> 177; 158 -> 159; 159 -> 76
      160 -> 174; 161 -> 241; 162 -> 169; 163 -> 85; 164 -> 222; 165 -> 216; 166 -> 49; 167 -> 188
      168 -> 195; 169 -> 95; 170 -> 8; 171 -> 190; 172 -> 111; 173 -> 157; 174 -> 105; 175 -> 113
      176 -> 193; 177 -> 81; 178 -> 84; 179 -> 125; 180 -> 213; 181 -> 233; 182 -> 129; 183 -> 11
      184 -> 141; 185 -> 93; 186 -> 232; 187 -> 244; 188 -> 78; 189 -> 175; 190 -> 71; 191 -> 66
      192 -> 107; 193 -> 238; 194 -> 149; 195 -> 176; 196 -> 224; 197 -> 80; 198 -> 31; 199 -> 26
      200 -> 55; 201 -> 185; 202 -> 52; 203 -> 72; 204 -> 87; 205 -> 24; 206 -> 181; 207 -> 103
      208 -> 40; 209 -> 37; 210 -> 110; 211 -> 230; 212 -> 118; 213 -> 4; 214 -> 79; 215 -> 5
      216 -> 0; 217 -> 18; 218 -> 208; 219 -> 162; 220 -> 240; 221 -> 47; 222 -> 67; 223 -> 235
      224 -> 90; 225 -> 247; 226 -> 154; 227 -> 88; 228 -> 144; 229 -> 23; 230 -> 166; 231 -> 245
      232 -> 114; 233 -> 136; 234 -> 138; 235 -> 102; 236 -> 124; 237 -> 252; 238 -> 199; 239 -> 119
      240 -> 44; 241 -> 120; 242 -> 106; 243 -> 196; 244 -> 36; 245 -> 3; 246 -> 126; 247 -> 202
      248 -> 179; 249 -> 99; 250 -> 153; 251 -> 82; 252 -> 60; 253 -> 130; 254 -> 28
      else -> 165
    }
  }

}
