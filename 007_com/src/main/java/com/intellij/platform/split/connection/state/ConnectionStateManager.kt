/*
 * Tracks a connection's state as a flow and applies only the moves that a fixed transition table
 * allows. Callers pass new states to updateState, which puts them on emitFlow. A coroutine started
 * in init checks each one against the latest state in stateFlow and publishes it only if
 * isValidTransition accepts it. A second coroutine hands every published state to the subclass
 * through onStateChanged, and on Terminated it clears the replay cache and calls handleExit. The
 * companion holds packed message text that is unpacked once and then decoded and cached per entry
 * the first time a message is logged or thrown.
 */
package com.intellij.platform.split.connection.state

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply logTag and the two callbacks. Both collectors start in the constructor, so
 * scope must be active when an instance is built.
 */
abstract class ConnectionStateManager(
  protected val scope: CoroutineScope,
) {
  companion object {
    /**
     * Filled once when the companion is initialised, and read only through decode.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache for decode, with one entry per slot. A slot is decoded once and then reused.
     */
    private val decodedStrings = arrayOfNulls<String>(9)

    private val logger: Logger = Logger.getInstance(Companion::class.java)
    /**
     * Seeded into stateFlow before any collector runs, so the first accepted transition must start
     * from NotConnected.
     */
    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

    private const val logLevel = 1
    private const val logContextLines = 10

    // Splits the packed string constants into segments and applies the first decoding pass
    private fun unpackStrings(): Array<String?> {
      // Each segment of segmentLength chars is XORed and stored. The char right after it gives the
      // next segment's length. When the first blob runs out, the loop switches once to a second
      // blob with its own starting length and key, then stops.
      val table = arrayOfNulls<String>(9)
      var index = 0
      var blob = ""
      var blobLength = blob.length
      var segmentLength = 14
      var position = -1
      var key = 72
      var secondPart = false
      while (true) {
        position++
        val chars = blob.substring(position, position + segmentLength).toCharArray()
        var i = 0
        do {
          // Each char is XORed with the blob key combined with a mask that repeats every 7
          // positions, taken from segmentMask.
          chars[i] = (chars[i].code xor (key xor segmentMask(i))).toChar()
          i++
        } while (i < chars.size)
        table[index++] = String(chars).intern()
        position += segmentLength
        if (position < blobLength) {
          segmentLength = blob[position].code
          continue
        }
        if (secondPart) break
        blob = ""
        blobLength = blob.length
        segmentLength = '"'.code
        position = -1
        key = 52
        secondPart = true
      }
      return table
    }

    /**
     * Position-dependent mask for unpackStrings, cycling on i % 7.
     */
    private fun segmentMask(i: Int): Int = when (i % 7) {
      0 -> 106
      1 -> 116
      2 -> 43
      3 -> 28
      4 -> 93
      5 -> 98
      else -> 70
    }

    // Decodes a string constant on first use and caches it
    private fun decode(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the mixed index and key are kept, and the result must land in 0..8
      // to fit both tables.
      val slot = (index xor key xor 0xffffc0ec.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first encoded char, passed through substitution, gives an offset
        // that is subtracted from both starting keys.
        val offset = substitution(chars[0].code and 0xff)
        val combined = seed xor key
        // Wraps into 0..255. For example, a low byte of 10 with an offset of 200 gives -190, which
        // becomes 66.
        var evenKey = (combined and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use two separate rolling keys, taken from the low and high bytes
        // of seed xor key.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the key right by 3 within a byte, then mixes in the char just decoded, so
            // each later char depends on all earlier ones at the same parity.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same slot skip decoding.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * Maps a byte to a byte for decode's key offset. Any value not listed maps to the else branch.
     */
    private fun substitution(value: Int): Int = when (value) {
      0 -> 139; 1 -> 58; 2 -> 179; 3 -> 177; 4 -> 77; 5 -> 99; 6 -> 235; 7 -> 129; 8 -> 251; 9 -> 121
      10 -> 43; 11 -> 52; 12 -> 124; 13 -> 46; 14 -> 42; 15 -> 114; 16 -> 148; 17 -> 230; 18 -> 135; 19 -> 174
      20 -> 161; 21 -> 75; 22 -> 115; 23 -> 228; 24 -> 17; 25 -> 192; 26 -> 138; 27 -> 195; 28 -> 56; 29 -> 73
      30 -> 160; 31 -> 223; 32 -> 14; 33 -> 41; 34 -> 163; 35 -> 67; 36 -> 62; 37 -> 240; 38 -> 24; 39 -> 64
      40 -> 143; 41 -> 146; 42 -> 155; 43 -> 152; 44 -> 132; 45 -> 7; 46 -> 105; 47 -> 181; 48 -> 40; 49 -> 196
      50 -> 185; 51 -> 88; 52 -> 162; 53 -> 233; 54 -> 47; 55 -> 154; 56 -> 236; 57 -> 113; 58 -> 136; 59 -> 91
      60 -> 27; 61 -> 203; 62 -> 247; 63 -> 19; 64 -> 9; 65 -> 53; 66 -> 227; 67 -> 50; 68 -> 173; 69 -> 189
      70 -> 119; 71 -> 31; 72 -> 165; 73 -> 10; 74 -> 212; 75 -> 243; 76 -> 28; 77 -> 78; 78 -> 13; 79 -> 120
      80 -> 81; 81 -> 206; 82 -> 3; 83 -> 197; 84 -> 110; 85 -> 224; 86 -> 221; 87 -> 60; 88 -> 2; 89 -> 252
      90 -> 246; 91 -> 87; 92 -> 130; 93 -> 245; 94 -> 84; 95 -> 241; 96 -> 186; 97 -> 4; 98 -> 101; 99 -> 239
      100 -> 18; 101 -> 97; 102 -> 175; 103 -> 33; 104 -> 70; 105 -> 209; 106 -> 150; 107 -> 69; 108 -> 92; 109 -> 54
      110 -> 100; 111 -> 48; 112 -> 237; 113 -> 80; 114 -> 109; 115 -> 15; 116 -> 21; 117 -> 168; 118 -> 125; 119 -> 144
      120 -> 102; 121 -> 44; 122 -> 63; 123 -> 133; 124 -> 94; 125 -> 159; 126 -> 147; 127 -> 222; 128 -> 198; 129 -> 166
      130 -> 141; 131 -> 170; 132 -> 234; 133 -> 20; 134 -> 59; 135 -> 225; 136 -> 182; 137 -> 205; 138 -> 255; 139 -> 79
      140 -> 134; 141 -> 107; 142 -> 193; 143 -> 49; 144 -> 188; 145 -> 153; 146 -> 34; 147 -> 208; 148 -> 218; 149 -> 157
      150 -> 140; 151 -> 229; 152 -> 68; 153 -> 137; 154 -> 231; 155 -> 90; 156 -> 96; 157 -> 122; 158 -> 167; 159 -> 118
      160 -> 201; 161 -> 23; 162 -> 104; 163 -> 220; 164 -> 123; 165 -> 172; 166 -> 98; 167 -> 216; 168 -> 8; 169 -> 202
      170 -> 89; 171 -> 149; 172 -> 126; 173 -> 180; 174 -> 217; 175 -> 226; 176 -> 32; 177 -> 238; 178 -> 74; 179 -> 26
      180 -> 171; 181 -> 108; 182 -> 12; 183 -> 219; 184 -> 190; 185 -> 131; 186 -> 61; 187 -> 142; 188 -> 71; 189 -> 66
      190 -> 116; 191 -> 214; 192 -> 51; 193 -> 213; 194 -> 57; 195 -> 158; 196 -> 194; 197 -> 204; 198 -> 35; 199 -> 183
      200 -> 82; 201 -> 106; 202 -> 112; 203 -> 169; 204 -> 65; 205 -> 164; 206 -> 244; 207 -> 0; 208 -> 76; 209 -> 36
      210 -> 117; 211 -> 111; 212 -> 5; 213 -> 200; 214 -> 253; 215 -> 232; 216 -> 1; 217 -> 72; 218 -> 29; 219 -> 215
      220 -> 85; 221 -> 16; 222 -> 11; 223 -> 187; 224 -> 156; 225 -> 254; 226 -> 45; 227 -> 30; 228 -> 207; 229 -> 127
      230 -> 103; 231 -> 128; 232 -> 145; 233 -> 249; 234 -> 95; 235 -> 242; 236 -> 210; 237 -> 38; 238 -> 248; 239 -> 86
      240 -> 39; 241 -> 184; 242 -> 93; 243 -> 178; 244 -> 250; 245 -> 191; 246 -> 25; 247 -> 83; 248 -> 176; 249 -> 211
      250 -> 6; 251 -> 37; 252 -> 151; 253 -> 22; 254 -> 199
      else -> 55
    }
  }

  /**
   * Holds the published state. With replay = logLevel, first() returns the most recent state. With
   * extra buffer room for logContextLines values, emitters are not held up by a slow collector
   * until that buffer fills.
   */
  private val stateFlow = MutableSharedFlow<ConnectionStateKind>(
    replay = logLevel,
    extraBufferCapacity = logContextLines,
  ).apply { tryEmit(initialState) }  // To have a valid initial state

  /**
   * Inbox for requested states. Nothing reaches stateFlow without passing through the validating
   * collector in init.
   */
  private val emitFlow = MutableSharedFlow<ConnectionStateKind>(
    replay = logLevel,
    extraBufferCapacity = logContextLines,
  )

  /**
   * Lets subclasses emit directly, which skips isValidTransition.
   */
  protected val mutableStateFlow: MutableSharedFlow<ConnectionStateKind> get() = stateFlow
  /**
   * Read-only view, so outside code cannot bypass validation.
   */
  val sharedStateFlow: SharedFlow<ConnectionStateKind> get() = stateFlow.asSharedFlow()

  init {
    // Runs onStateChanged for every published state, in emission order.
    scope.launch {
      stateFlow.collect { newState ->
        onStateChanged(newState)
        if (newState is ConnectionStateKind.Terminated) {
          // Clears the replay cache, so afterwards first() on stateFlow suspends until another
          // value is emitted. Both awaitCurrentState and the validating collector then wait.
          stateFlow.resetReplayCache()
          handleExit(newState.exitCode, newState.message)
        }
      }
    }

    // Applies requests one at a time, so each check sees the state left by the previous accepted
    // request.
    scope.launch {
      emitFlow.collect { newState ->
          val currentState = stateFlow.first()

          // Requests that are rejected are dropped without an error. If isValidTransition throws,
          // this collector coroutine ends, and later updateState calls are no longer applied.
          if (!isValidTransition(currentState, newState)) return@collect

          stateFlow.emit(newState)
        }
    }
  }

  abstract val logTag: String

  abstract suspend fun onStateChanged(newState: ConnectionStateKind)

  abstract suspend fun handleExit(exitCode: Int, message: String?)

  /**
   * Returns once the request is buffered or handed to the collector, not once it is validated or
   * published.
   */
  suspend fun updateState(newState: ConnectionStateKind) {
    val key = 59320445503574L
    if (logger.isDebugEnabled) logger.debug(logTag + decode(1642831380 - 54617, -1642700310 - 58347, key.toInt()) + newState, null)
    // Goes through the validating collector rather than straight to stateFlow.
    emitFlow.emit(newState)
  }

  /**
   * Suspends while the replay cache is empty, which is the case after Terminated has been handled.
   */
  suspend fun awaitCurrentState(): ConnectionStateKind {
    return stateFlow.first()
  }

  /**
   * Returns false to drop a repeated state, and true to apply the new one. Moving to NotConnected
   * from any state, or moving away from Terminated, throws instead.
   */
  private fun isValidTransition(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
    val key = 76324378132494L
    if (logger.isDebugEnabled) logger.debug(logTag + decode(1485678450 - 9874, 1485678450 + 14810, key.toInt()) + currentValue +
                                            decode(1485678450 - 9873, -1485678450 - 16644, key.toInt()) + newValue, null)
    // Logged-invalid moves still return true and are applied. For example, Connected then
    // Connecting logs an error and leaves the state as Connecting. Same-state requests return
    // false, except NotConnected to NotConnected, which throws.
    return when (currentValue) {
      is ConnectionStateKind.NotConnected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> logInvalidTransition(currentValue, newValue)
      }
      is ConnectionStateKind.Connecting -> when (newValue) {
        is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> false
        is ConnectionStateKind.Connected -> true
        is ConnectionStateKind.Faulted -> true
        is ConnectionStateKind.Closed -> true
        is ConnectionStateKind.Declined -> true
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Connected -> when (newValue) {
        is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Connected -> false
        is ConnectionStateKind.Faulted -> true
        is ConnectionStateKind.Closed -> true
        is ConnectionStateKind.Declined -> true
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Faulted -> when (newValue) {
        is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> false
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Closed -> when (newValue) {
        is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> false
        is ConnectionStateKind.Declined -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Declined -> when (newValue) {
        is ConnectionStateKind.NotConnected -> throwNotConnectedTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> true
        is ConnectionStateKind.Connected -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> logInvalidTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> false
        is ConnectionStateKind.Terminated -> true
      }
      is ConnectionStateKind.Terminated -> when (newValue) {
        is ConnectionStateKind.NotConnected -> throwTerminatedTransition(currentValue, newValue)
        is ConnectionStateKind.Connecting -> throwTerminatedTransition(currentValue, newValue)
        is ConnectionStateKind.Connected -> throwTerminatedTransition(currentValue, newValue)
        is ConnectionStateKind.Faulted -> throwTerminatedTransition(currentValue, newValue)
        is ConnectionStateKind.Closed -> throwTerminatedTransition(currentValue, newValue)
        is ConnectionStateKind.Declined -> throwTerminatedTransition(currentValue, newValue)
        is ConnectionStateKind.Terminated -> false
      }
    }
  }

  /**
   * Reached for any request to move to NotConnected, which is only ever the initial state.
   */
  private fun throwNotConnectedTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind.NotConnected): Nothing {
    val key = 16082422174701L
    throw IllegalStateException(decode(-2064614640 - 10251, 2064614640 + 14448, key.toInt()) + currentState +
                                decode(-2064614640 - 10252, -2064614640 - 6088, key.toInt()) + newState)
  }

  /**
   * Terminated is final, and only a repeated Terminated avoids this throw.
   */
  private fun throwTerminatedTransition(currentState: ConnectionStateKind.Terminated, newState: ConnectionStateKind): Nothing {
    val key = 68263285268367L
    throw IllegalStateException(decode(924960990 - 27002, 924960990 - 34349, key.toInt()) + currentState +
                                decode(924960990 - 27000, 924960990 - 22964, key.toInt()) + newState)
  }

  /**
   * Reports the move at error level without blocking it.
   */
  private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
    val key = 91594120002265L
    logger.error(decode(352578300 - 12489, 352578300 - 938, key.toInt()) + currentState +
                 decode(352578300 - 12492, 352578300 - 24704, key.toInt()) + newState)
    // Returning true means the logged transition is still published.
    return true
  }
}
