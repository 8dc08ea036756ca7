/*
 * Filters and dispatches a connection's state changes through two shared flows. publishState
 * pushes a requested state into stateEvents. A coroutine launched in init checks it against the
 * current state from awaitCurrentState and, if isValidTransition accepts it, emits it into
 * stateFlow, where a second coroutine hands every state to the subclass's handleState. stateFlow
 * replays one value and is seeded with initialState, so the current state is always readable.
 * Subclasses supply logTag, handleState and disconnect, and the companion decodes the text of log
 * and error messages on demand.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Tracks connection state and processes state transitions.
 */
abstract class ConnectionStateHolder(protected val scope: CoroutineScope) {
  /**
   * Holds only accepted states. tryEmit succeeds here because there are no subscribers yet and the
   * replay slot is free, so the flow starts with NotConnected already in its replay cache.
   */
  protected val stateFlow: MutableSharedFlow<ConnectionStateKind> = MutableSharedFlow<ConnectionStateKind>(REPLAY, BUFFER_CAPACITY).also {
    it.tryEmit(initialState)
  }

  /**
   * A read-only view, so outside callers can observe states but cannot emit past the transition
   * check.
   */
  val states: SharedFlow<ConnectionStateKind>
    get() = stateFlow.asSharedFlow()

  /**
   * Raw, unchecked requests from publishState. Its buffer of 10 lets publishers run ahead of the
   * checking collector before emit starts to suspend.
   */
  private val stateEvents = MutableSharedFlow<ConnectionStateKind>(REPLAY, BUFFER_CAPACITY)

  /**
   * Property initializers run in textual order, so both flows exist before these collectors start.
   * Because stateFlow replays its seed, handleState first receives NotConnected. One collector
   * checks and emits each request in turn, so every check sees the state accepted by the request
   * before it. An exception thrown by fail or failFromTerminated ends that collector, and later
   * published states are then no longer forwarded.
   */
  init {
    // forward published states to the state flow when the transition is valid
    scope.launch { stateEvents.collect { state -> if (isValidTransition(awaitCurrentState(), state)) stateFlow.emit(state) } }
    // handle every state of the state flow
    scope.launch { stateFlow.collect { state -> handleState(state) } }
  }

  abstract val logTag: String

  /**
   * Called sequentially, in acceptance order, from the single stateFlow collector.
   */
  abstract suspend fun handleState(state: ConnectionStateKind)

  /**
   * The state is not applied directly and may be dropped or rejected later, so callers must not
   * assume it becomes current. The call suspends only while the stateEvents buffer is full.
   */
  suspend fun publishState(state: ConnectionStateKind) {
    // The guard means the message is only built and decoded when debug logging is on.
    if (logger.isDebugEnabled) logger.debug("$logTag${decryptString(-1136502412, -1136503959, 32784621878403L.toInt())}$state")
    stateEvents.emit(state)
  }

  /**
   * Returns immediately with the latest accepted state, because the replay cache was filled at
   * construction and is never empty.
   */
  suspend fun awaitCurrentState(): ConnectionStateKind {
    return stateFlow.first()
  }

  abstract suspend fun disconnect(exitCode: Int, message: String?)

  /**
   * The result has three outcomes. true accepts the state, false silently drops it (every
   * same-kind repeat, such as Connected to Connected), and a throw aborts. Any move to
   * NotConnected throws, so NotConnected is only ever the initial state. For example, NotConnected
   * to Connecting to Connected is accepted, while Connected to Connecting is logged as an error by
   * reportUnexpectedTransition and still accepted.
   */
  private fun isValidTransition(currentValue: ConnectionStateKind, destinationValue: ConnectionStateKind): Boolean {
    if (logger.isDebugEnabled) logger.debug("$logTag${decryptString(1615372103, -1615390597, 67171673143987L.toInt())}$currentValue" +
                                            "${decryptString(1615372102, -1615370460, 67171673143987L.toInt())}$destinationValue")

    return when (currentValue) {
      is ConnectionStateKind.Terminated -> {
        // Terminated admits no further state. Only a repeated Terminated is tolerated, and it is
        // dropped.
        when (destinationValue) {
          is ConnectionStateKind.NotConnected,
          is ConnectionStateKind.Connecting,
          is ConnectionStateKind.Connected,
          is ConnectionStateKind.Faulted,
          is ConnectionStateKind.Closed,
          is ConnectionStateKind.Declined -> failFromTerminated(currentValue, destinationValue)

          // do nothing
          is ConnectionStateKind.Terminated -> false
        }
      }

      is ConnectionStateKind.NotConnected -> {
        // From the initial state, only Connecting is an ordinary move.
        when (destinationValue) {
          is ConnectionStateKind.NotConnected -> fail(currentValue, destinationValue)

          is ConnectionStateKind.Connecting -> true

          is ConnectionStateKind.Connected,
          is ConnectionStateKind.Faulted,
          is ConnectionStateKind.Closed,
          is ConnectionStateKind.Declined,
          is ConnectionStateKind.Terminated -> reportUnexpectedTransition(currentValue, destinationValue)

        }
      }

      is ConnectionStateKind.Connecting -> {
        // While connecting, every outcome kind is accepted.
        when (destinationValue) {
          is ConnectionStateKind.NotConnected -> fail(currentValue, destinationValue)

          is ConnectionStateKind.Connecting -> false

          is ConnectionStateKind.Connected,
          is ConnectionStateKind.Faulted,
          is ConnectionStateKind.Closed,
          is ConnectionStateKind.Declined,
          is ConnectionStateKind.Terminated -> true
        }
      }

      is ConnectionStateKind.Connected -> {
        // From Connected, moving back to Connecting is reported as unexpected.
        when (destinationValue) {
          is ConnectionStateKind.NotConnected -> fail(currentValue, destinationValue)
          is ConnectionStateKind.Connecting -> reportUnexpectedTransition(currentValue, destinationValue)

          is ConnectionStateKind.Connected -> false
          is ConnectionStateKind.Faulted,
          is ConnectionStateKind.Closed,
          is ConnectionStateKind.Declined,
          is ConnectionStateKind.Terminated -> true
        }
      }

      is ConnectionStateKind.Faulted -> {
        // Faulted, Closed and Declined share the same shape: a retry via Connecting or a final
        // Terminated is normal, and jumping between outcome kinds is reported.
        when (destinationValue) {
          is ConnectionStateKind.NotConnected -> fail(currentValue, destinationValue)

          is ConnectionStateKind.Connecting -> true

          is ConnectionStateKind.Connected,
          is ConnectionStateKind.Closed,
          is ConnectionStateKind.Declined -> reportUnexpectedTransition(currentValue, destinationValue)

          is ConnectionStateKind.Faulted -> false

          is ConnectionStateKind.Terminated -> true
        }
      }

      is ConnectionStateKind.Closed -> {
        when (destinationValue) {
          is ConnectionStateKind.NotConnected -> fail(currentValue, destinationValue)

          is ConnectionStateKind.Connecting -> true

          is ConnectionStateKind.Connected,
          is ConnectionStateKind.Faulted,
          is ConnectionStateKind.Declined -> reportUnexpectedTransition(currentValue, destinationValue)

          is ConnectionStateKind.Closed -> false


          is ConnectionStateKind.Terminated -> true
        }
      }

      is ConnectionStateKind.Declined -> {
        when (destinationValue) {
          is ConnectionStateKind.NotConnected -> fail(currentValue, destinationValue)

          is ConnectionStateKind.Connecting -> true

          is ConnectionStateKind.Connected,
          is ConnectionStateKind.Faulted,
          is ConnectionStateKind.Closed -> reportUnexpectedTransition(currentValue, destinationValue)

          is ConnectionStateKind.Declined -> false

          is ConnectionStateKind.Terminated -> true
        }
      }
    }
  }

  /**
   * The Nothing return type lets the call stand in a Boolean branch. error throws
   * IllegalStateException.
   */
  private fun fail(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
    error("${decryptString(1326904001, 1326876391, 75422593783603L.toInt())}$currentState" +
          "${decryptString(1326904000, -1326875614, 75422593783603L.toInt())}$newState")
  }

  /**
   * Returning true means the unexpected transition is still applied after it is logged.
   */
  private fun reportUnexpectedTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    logger.error("${decryptString(-836908746, -836915277, 60100314279110L.toInt())}$currentState" +
                 "${decryptString(-836908747, 836913111, 60100314279110L.toInt())}$newState")
    return true
  }

  /**
   * Kept separate from fail because it covers every destination out of Terminated, not just
   * NotConnected.
   */
  private fun failFromTerminated(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
    error("${decryptString(-1420205370, 1420216174, 78474767664951L.toInt())}$currentState" +
          "${decryptString(-1420205372, 1420225574, 78474767664951L.toInt())}$newState")
  }

  companion object {
    // encoded string table, decoded lazily by decryptString
    private val encodedStrings = arrayOfNulls<String>(9)
    /**
     * A per-index cache of decoded text, filled the first time decryptString asks for each index.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    init {
      val count = unpackStrings("", 14, 81, 0)
      unpackStrings("", 34, 52, count)
    }

    /**
     * Declared in the companion, so it is shared by every holder and subclass.
     */
    private val logger: Logger = logger<Companion>()
    /**
     * Read by the stateFlow initializer. The companion is initialized before any instance, so the
     * value is set in time.
     */
    val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected
    private const val REPLAY = 1
    private const val BUFFER_CAPACITY = 10

    // splits length-prefixed segments of the data into the encoded string table
    private fun unpackStrings(data: String, firstLength: Int, key: Int, startIndex: Int): Int {
      // The result is the next free index in encodedStrings, which lets a second call append after
      // the first.
      var count = startIndex
      var length = firstLength
      var pos = 0
      while (true) {
        val chars = data.substring(pos, pos + length).toCharArray()
        for (i in chars.indices) {
          // Each character is XORed with key combined with a mask that cycles every 7 positions.
          val mask = when (i % 7) { 0 -> 100; 1 -> 38; 2 -> 63; 3 -> 20; 4 -> 84; 5 -> 89; else -> 99 }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        encodedStrings[count++] = String(chars).intern()
        pos += length
        if (pos >= data.length) return count
        // After each segment, the next character gives the length of the following segment and is
        // skipped.
        length = data[pos].code
        pos++
      }
    }

    private fun decryptString(selector: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits are kept, and the result must fall within the 9 table slots.
      val index = (selector xor salt xor 0xffffe5f6.toInt()) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first stored character's low byte selects a table value that offsets both stream
        // keys.
        val tableKey = when (chars[0].code and 0xff) {
          0 -> 126; 1 -> 8; 2 -> 92; 3 -> 89; 4 -> 59; 5 -> 114; 6 -> 10; 7 -> 30
          8 -> 160; 9 -> 99; 10 -> 163; 11 -> 39; 12 -> 112; 13 -> 4; 14 -> 138; 15 -> 177
          16 -> 103; 17 -> 242; 18 -> 162; 19 -> 117; 20 -> 1; 21 -> 131; 22 -> 119; 23 -> 178
          24 -> 213; 25 -> 145; 26 -> 223; 27 -> 230; 28 -> 136; 29 -> 17; 30 -> 22; 31 -> 218
          32 -> 18; 33 -> 101; 34 -> 43; 35 -> 237; 36 -> 133; 37 -> 61; 38 -> 48; 39 -> 40
          40 -> 168; 41 -> 37; 42 -> 235; 43 -> 55; 44 -> 241; 45 -> 24; 46 -> 111; 47 -> 47
          48 -> 209; 49 -> 200; 50 -> 153; 51 -> 164; 52 -> 221; 53 -> 31; 54 -> 204; 55 -> 34
          56 -> 183; 57 -> 185; 58 -> 208; 59 -> 74; 60 -> 85; 61 -> 124; 62 -> 125; 63 -> 152
          64 -> 35; 65 -> 197; 66 -> 115; 67 -> 3; 68 -> 219; 69 -> 193; 70 -> 13; 71 -> 161
          72 -> 148; 73 -> 105; 74 -> 94; 75 -> 150; 76 -> 222; 77 -> 107; 78 -> 255; 79 -> 243
          80 -> 110; 81 -> 203; 82 -> 170; 83 -> 113; 84 -> 217; 85 -> 166; 86 -> 79; 87 -> 33
          88 -> 216; 89 -> 176; 90 -> 20; 91 -> 130; 92 -> 120; 93 -> 81; 94 -> 71; 95 -> 91
          96 -> 102; 97 -> 11; 98 -> 236; 99 -> 63; 100 -> 27; 101 -> 14; 102 -> 23; 103 -> 135
          104 -> 215; 105 -> 77; 106 -> 210; 107 -> 54; 108 -> 175; 109 -> 157; 110 -> 252; 111 -> 132
          112 -> 9; 113 -> 158; 114 -> 38; 115 -> 159; 116 -> 234; 117 -> 76; 118 -> 66; 119 -> 62
          120 -> 254; 121 -> 15; 122 -> 226; 123 -> 69; 124 -> 144; 125 -> 141; 126 -> 56; 127 -> 137
          128 -> 41; 129 -> 169; 130 -> 186; 131 -> 5; 132 -> 46; 133 -> 229; 134 -> 70; 135 -> 6
          136 -> 100; 137 -> 21; 138 -> 188; 139 -> 191; 140 -> 75; 141 -> 86; 142 -> 154; 143 -> 173
          144 -> 156; 145 -> 96; 146 -> 109; 147 -> 57; 148 -> 181; 149 -> 32; 150 -> 58; 151 -> 184
          152 -> 187; 153 -> 247; 154 -> 118; 155 -> 146; 156 -> 214; 157 -> 26; 158 -> 65; 159 -> 231
          160 -> 129; 161 -> 147; 162 -> 249; 163 -> 167; 164 -> 68; 165 -> 225; 166 -> 240; 167 -> 134
          168 -> 128; 169 -> 49; 170 -> 171; 171 -> 151; 172 -> 174; 173 -> 2; 174 -> 87; 175 -> 205
          176 -> 84; 177 -> 165; 178 -> 106; 179 -> 25; 180 -> 194; 181 -> 180; 182 -> 88; 183 -> 228
          184 -> 253; 185 -> 16; 186 -> 83; 187 -> 90; 188 -> 179; 189 -> 73; 190 -> 201; 191 -> 64
          192 -> 0; 193 -> 149; 194 -> 143; 195 -> 121; 196 -> 248; 197 -> 50; 198 -> 211; 199 -> 98
          200 -> 227; 201 -> 199; 202 -> 104; 203 -> 44; 204 -> 28; 205 -> 189; 206 -> 127; 207 -> 207
          208 -> 190; 209 -> 196; 210 -> 139; 211 -> 122; 212 -> 93; 213 -> 60; 214 -> 155; 215 -> 72
          216 -> 95; 217 -> 36; 218 -> 224; 219 -> 42; 220 -> 251; 221 -> 45; 222 -> 232; 223 -> 198
          224 -> 82; 225 -> 7; 226 -> 53; 227 -> 19; 228 -> 97; 229 -> 250; 230 -> 123; 231 -> 238
          232 -> 67; 233 -> 140; 234 -> 182; 235 -> 202; 236 -> 51; 237 -> 142; 238 -> 206; 239 -> 192
          240 -> 52; 241 -> 116; 242 -> 29; 243 -> 246; 244 -> 212; 245 -> 239; 246 -> 172; 247 -> 220
          248 -> 245; 249 -> 108; 250 -> 80; 251 -> 233; 252 -> 195; 253 -> 12; 254 -> 78
          else -> 244
        }
        val mixed = seed xor salt
        // The low byte of seed xor salt feeds even positions and the second byte feeds odd ones. A
        // negative difference wraps into 0..255; for example, 10 minus 30 gives -20, and adding
        // 256 gives 236.
        var evenKey = (mixed and 0xff) - tableKey
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - tableKey
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within 8 bits and mixed with the character just
            // decoded, so each character depends on those decoded before it at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached, so later calls for the same index skip decoding.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
