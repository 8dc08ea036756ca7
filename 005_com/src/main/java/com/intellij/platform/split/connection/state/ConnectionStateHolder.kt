/*
 * Runs a connection state machine for one component. Callers hand states to publishState, which
 * queues them on eventFlow. One coroutine in scope checks each queued state against the current
 * state with isTransitionAllowed and moves accepted ones onto stateFlow. A second coroutine passes
 * every state on stateFlow to the subclass's handleState. The state starts as NotConnected, and
 * the text of the log and error messages is built from a string table in the companion, decoded on
 * first use and cached.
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

abstract class ConnectionStateHolder(
  protected val scope: CoroutineScope
) {

  /**
   * Replay of one keeps the latest accepted state, which getCurrentState and late subscribers of
   * states read. The extra buffer of ten lets emit run ahead of a slow handleState before it
   * suspends.
   */
  protected val stateFlow = MutableSharedFlow<ConnectionStateKind>(REPLAY, BUFFER_SIZE)

  /**
   * Kotlin runs initializers in textual order, so this block must stay below stateFlow. With no
   * subscribers yet, tryEmit succeeds and leaves NotConnected in the replay cache.
   */
  init {
    stateFlow.tryEmit(initialState)
  }

  /**
   * With no collector attached, emit keeps only the newest value in the replay cache. If
   * publishState runs twice before the collector below subscribes, only the second state is
   * checked.
   */
  private val eventFlow = MutableSharedFlow<ConnectionStateKind>(REPLAY, BUFFER_SIZE)

  init {
    // moves published states into the current state when the transition is allowed
    scope.launch {
      // A single collector applies events one at a time in arrival order, so each check sees the
      // state the previous event produced. An exception thrown by isTransitionAllowed escapes
      // collect and ends this coroutine.
      eventFlow.collect { newState ->
        if (isTransitionAllowed(getCurrentState(), newState)) {
          // Suspends when the handleState side has fallen eleven values behind, and that
          // back-pressure reaches publishState through eventFlow.
          stateFlow.emit(newState)
        }
      }
    }
    // hands every current state to the implementation
    scope.launch {
      // Calls handleState one state at a time, starting with the replayed NotConnected; the next
      // state waits until the previous call returns.
      stateFlow.collect { state -> handleState(state) }
    }
  }

  /**
   * Read-only view of the accepted states; a new subscriber first receives the current state.
   */
  val states: SharedFlow<ConnectionStateKind>
    get() = stateFlow.asSharedFlow()
  abstract suspend fun handleState(state: ConnectionStateKind)

  abstract val componentName: String

  abstract suspend fun terminate(exitCode: Int, message: String?)

  /**
   * Returns once the state is queued, not once it is applied, so getCurrentState called right
   * afterwards may still return the old state.
   */
  suspend fun publishState(state: ConnectionStateKind) {
    // Checks the level first so the message string is only built when debug logging is on.
    if (logger.isDebugEnabled) {
      logger.debug(componentName + decodeString(-2136773974, 2136775641, 2136795901) + state, null)
    }
    eventFlow.emit(state)
  }

  /**
   * Never waits, because the replay cache holds a value from construction on.
   */
  suspend fun getCurrentState(): ConnectionStateKind {
    return stateFlow.first()
  }

  /** @throws IllegalStateException when [newState] is unreachable from [currentState]. */
  private fun isTransitionAllowed(
    currentState: ConnectionStateKind,
    newState: ConnectionStateKind
  ): Boolean {
    // guardValue is 0 unless the generation is 0. With the starting generation of 69, this message
    // is logged whenever debug logging is on.
    if (
      ConnectionStateHolder.guardValue == 0 &&
      logger.isDebugEnabled
    ) {
      logger.debug(
        componentName + decodeString(1789893978, 1789904704, -1789911794) + currentState +
          decodeString(1789893979, -1789907640, -1789911794) + newState,
        null
      )
    }

    // Re-publishing the current state returns false and is dropped, except from NotConnected. Any
    // move into NotConnected throws, and Terminated accepts nothing but itself. Unexpected moves
    // are reported with logger.error but still accepted. For example, Connected followed by
    // Connecting logs an error and then becomes Connecting.
    return when (currentState) {
      is ConnectionStateKind.NotConnected ->
        when (newState) {
          is ConnectionStateKind.Connecting -> true
          is ConnectionStateKind.NotConnected -> {
            // error throws IllegalStateException, which fails the collecting coroutine described
            // above.
            error(
              decodeString(-861019585, 861036838, 861037165) + currentState +
                decodeString(-861019586, 861043166, 861037165) + newState
            )
          }
          else -> {
            // Covers every target other than Connecting and NotConnected, such as NotConnected to
            // Connected: reported, yet applied.
            logger.error(
              decodeString(166139696, -166142661, -166160544) + currentState +
                decodeString(166139699, -166163245, -166160544) + newState
            )
            true
          }
        }
      is ConnectionStateKind.Connecting ->
        when (newState) {
          is ConnectionStateKind.Connecting -> false
          is ConnectionStateKind.NotConnected -> {
            error(
              decodeString(-861019585, 861036838, 861037165) + currentState +
                decodeString(-861019586, 861043166, 861037165) + newState
            )
          }
          else -> {
            // From Connecting, every remaining state (Connected, Faulted, Closed, Declined,
            // Terminated) is accepted without a report.
            true
          }
        }
      is ConnectionStateKind.Connected ->
        when (newState) {
          is ConnectionStateKind.Connected -> false
          is ConnectionStateKind.NotConnected -> {
            error(
              decodeString(-861019585, 861036838, 861037165) + currentState +
                decodeString(-861019586, 861043166, 861037165) + newState
            )
          }
          is ConnectionStateKind.Connecting -> {
            logger.error(
              decodeString(166139696, -166142661, -166160544) + currentState +
                decodeString(166139699, -166163245, -166160544) + newState
            )
            true
          }
          else -> {
            // Connected may move to Faulted, Closed, Declined or Terminated without a report.
            true
          }
        }
      is ConnectionStateKind.Faulted ->
        when (newState) {
          is ConnectionStateKind.Faulted -> false
          is ConnectionStateKind.NotConnected -> {
            error(
              decodeString(-861019585, 861036838, 861037165) + currentState +
                decodeString(-861019586, 861043166, 861037165) + newState
            )
          }
          is ConnectionStateKind.Connecting -> true
          is ConnectionStateKind.Terminated -> true
          else -> {
            logger.error(
              decodeString(166139696, -166142661, -166160544) + currentState +
                decodeString(166139699, -166163245, -166160544) + newState
            )
            true
          }
        }
      is ConnectionStateKind.Closed ->
        when (newState) {
          is ConnectionStateKind.Closed -> false
          is ConnectionStateKind.NotConnected -> {
            error(
              decodeString(-861019585, 861036838, 861037165) + currentState +
                decodeString(-861019586, 861043166, 861037165) + newState
            )
          }
          is ConnectionStateKind.Connecting -> true
          is ConnectionStateKind.Terminated -> true
          else -> {
            logger.error(
              decodeString(166139696, -166142661, -166160544) + currentState +
                decodeString(166139699, -166163245, -166160544) + newState
            )
            true
          }
        }
      is ConnectionStateKind.Declined ->
        when (newState) {
          is ConnectionStateKind.Declined -> false
          is ConnectionStateKind.NotConnected -> {
            error(
              decodeString(-861019585, 861036838, 861037165) + currentState +
                decodeString(-861019586, 861043166, 861037165) + newState
            )
          }
          is ConnectionStateKind.Connecting -> true
          is ConnectionStateKind.Terminated -> true
          else -> {
            logger.error(
              decodeString(166139696, -166142661, -166160544) + currentState +
                decodeString(166139699, -166163245, -166160544) + newState
            )
            true
          }
        }
      is ConnectionStateKind.Terminated ->
        when (newState) {
          is ConnectionStateKind.Terminated -> false
          else -> {
            // Terminated is final, so any other state, NotConnected included, throws here.
            error(
              decodeString(494914707, 494918367, -494908222) + currentState +
                decodeString(494914705, -494905487, -494908222) + newState
            )
          }
        }
    }
  }

  /**
   * Shared by every instance: the flow sizes, the logger, the generation counter and the string
   * tables.
   */
  companion object {
    private const val REPLAY = 1
    private const val BUFFER_SIZE = 10

    private val logger: Logger = Logger.getInstance(Companion::class.java)

    /**
     * Read only through guardValue in the code shown, and any instance may change it with
     * setGeneration.
     */
    private var generation: Int = 69

    fun setGeneration(value: Int) { generation = value }

    fun getGeneration(): Int {
      return generation
    }

    private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

    val guardValue: Int
      get() {
        // Yields 0x73 only when the generation is 0, which turns off the debug message in
        // isTransitionAllowed.
        return if (ConnectionStateHolder.getGeneration() == 0) {
          0x73
        } else {
          0
        }
      }

    /**
     * Filled once by the init block below; decodeString picks entries by slot.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache with one entry per slot of encodedStrings; a slot stays null until decodeString first
     * asks for it.
     */
    private val decodedStrings: Array<String?>

    // two blobs of length-prefixed chunks; chunks of the first are masked with 86, of the second with 34
    init {
      // Nine slots, so the two blobs together may hold at most nine chunks.
      val strings = arrayOfNulls<String>(9)
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 14
      // Starting at -1 makes the first increment land on index 0, because the first chunk's length
      // comes from chunkLength rather than from a prefix.
      var offset = -1
      var mask = 86
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        for (i in chars.indices) {
          // The step repeats with period seven along the chunk; for example, index 8 uses the step
          // for remainder 1, which is 60.
          val step = when (i % 7) {
            0 -> 51
            1 -> 60
            2 -> 65
            3 -> 1
            4 -> 113
            5 -> 44
            else -> 62
          }
          chars[i] = (chars[i].code xor (mask xor step)).toChar()
        }
        strings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < length) {
          // The char right after a chunk gives the next chunk's length, and the increment at the
          // top of the loop skips over it.
          chunkLength = data[offset].code
          continue
        }
        // Having already switched to mask 34 means the second blob is done, so the loop ends.
        if (mask == 34) break
        data = ""
        length = data.length
        // The second blob's first chunk also takes its length from a constant, here the code of
        // '"'.
        chunkLength = '"'.code
        offset = -1
        mask = 34
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(9)
    }

    // decodes an entry of the encoded string table once and caches it
    private fun decodeString(selector: Int, key: Int, seed: Int): String {
      // Keeps the low 16 bits of the combined arguments, which must land in 0..8 or the array
      // access throws.
      val slot = (selector xor seed xor 0xffff8056.toInt()) and 0xffff
      if (decodedStrings[slot] == null) {
        val chars = encodedStrings[slot]!!.toCharArray()
        // The low byte of the first stored char picks an offset from keyOffset, which is
        // subtracted from both key bytes below.
        val offset = keyOffset(chars[0].code and 0xff)
        val mixed = key xor seed
        // Wraps into 0..255; for example, a low byte of 5 with an offset of 13 gives -8, and
        // adding 256 gives 248.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        // Even and odd positions use separate running keys. After each char, its key is rotated
        // right by three bits within one byte and then mixed with the decoded char, so each char
        // depends on the earlier chars of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls for this slot return the cached string without decoding again.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }

    /**
     * The caller masks its input to 0..255, so only 255 falls through to the default of 87.
     */
    private fun keyOffset(value: Int): Int = when (value) {
      0 -> 13; 1 -> 16; 2 -> 197; 3 -> 113; 4 -> 175; 5 -> 205; 6 -> 116; 7 -> 208
      8 -> 43; 9 -> 230; 10 -> 69; 11 -> 173; 12 -> 110; 13 -> 180; 14 -> 11; 15 -> 151
      16 -> 106; 17 -> 191; 18 -> 224; 19 -> 103; 20 -> 243; 21 -> 185; 22 -> 149; 23 -> 71
      24 -> 89; 25 -> 22; 26 -> 203; 27 -> 188; 28 -> 92; 29 -> 183; 30 -> 108; 31 -> 213
      32 -> 39; 33 -> 138; 34 -> 170; 35 -> 81; 36 -> 131; 37 -> 176; 38 -> 111; 39 -> 64
      40 -> 178; 41 -> 122; 42 -> 50; 43 -> 160; 44 -> 161; 45 -> 19; 46 -> 72; 47 -> 152
      48 -> 190; 49 -> 118; 50 -> 206; 51 -> 215; 52 -> 248; 53 -> 6; 54 -> 7; 55 -> 169
      56 -> 104; 57 -> 141; 58 -> 54; 59 -> 231; 60 -> 127; 61 -> 236; 62 -> 171; 63 -> 220
      64 -> 249; 65 -> 222; 66 -> 207; 67 -> 44; 68 -> 140; 69 -> 3; 70 -> 228; 71 -> 80
      72 -> 48; 73 -> 204; 74 -> 45; 75 -> 65; 76 -> 226; 77 -> 254; 78 -> 251; 79 -> 167
      80 -> 93; 81 -> 135; 82 -> 59; 83 -> 107; 84 -> 209; 85 -> 255; 86 -> 2; 87 -> 232
      88 -> 130; 89 -> 109; 90 -> 181; 91 -> 124; 92 -> 76; 93 -> 192; 94 -> 57; 95 -> 250
      96 -> 182; 97 -> 67; 98 -> 32; 99 -> 17; 100 -> 74; 101 -> 134; 102 -> 20; 103 -> 235
      104 -> 214; 105 -> 199; 106 -> 142; 107 -> 153; 108 -> 163; 109 -> 5; 110 -> 177; 111 -> 164
      112 -> 56; 113 -> 239; 114 -> 125; 115 -> 200; 116 -> 101; 117 -> 129; 118 -> 123; 119 -> 18
      120 -> 42; 121 -> 86; 122 -> 77; 123 -> 218; 124 -> 90; 125 -> 49; 126 -> 30; 127 -> 82
      128 -> 136; 129 -> 88; 130 -> 128; 131 -> 201; 132 -> 96; 133 -> 241; 134 -> 94; 135 -> 46
      136 -> 75; 137 -> 31; 138 -> 36; 139 -> 246; 140 -> 73; 141 -> 148; 142 -> 98; 143 -> 217
      144 -> 14; 145 -> 210; 146 -> 240; 147 -> 212; 148 -> 126; 149 -> 211; 150 -> 174; 151 -> 95
      152 -> 58; 153 -> 33; 154 -> 216; 155 -> 139; 156 -> 34; 157 -> 15; 158 -> 41; 159 -> 150
      160 -> 186; 161 -> 194; 162 -> 117; 163 -> 53; 164 -> 193; 165 -> 237; 166 -> 115; 167 -> 158
      168 -> 189; 169 -> 154; 170 -> 85; 171 -> 242; 172 -> 219; 173 -> 157; 174 -> 166; 175 -> 91
      176 -> 12; 177 -> 35; 178 -> 132; 179 -> 252; 180 -> 10; 181 -> 244; 182 -> 120; 183 -> 162
      184 -> 165; 185 -> 61; 186 -> 112; 187 -> 229; 188 -> 52; 189 -> 97; 190 -> 8; 191 -> 28
      192 -> 121; 193 -> 26; 194 -> 198; 195 -> 172; 196 -> 84; 197 -> 196; 198 -> 225; 199 -> 99
      200 -> 137; 201 -> 143; 202 -> 247; 203 -> 62; 204 -> 227; 205 -> 238; 206 -> 156; 207 -> 114
      208 -> 105; 209 -> 38; 210 -> 47; 211 -> 234; 212 -> 55; 213 -> 66; 214 -> 79; 215 -> 119
      216 -> 4; 217 -> 147; 218 -> 102; 219 -> 40; 220 -> 253; 221 -> 245; 222 -> 159; 223 -> 51
      224 -> 100; 225 -> 145; 226 -> 27; 227 -> 25; 228 -> 9; 229 -> 179; 230 -> 202; 231 -> 0
      232 -> 195; 233 -> 78; 234 -> 133; 235 -> 21; 236 -> 24; 237 -> 37; 238 -> 1; 239 -> 168
      240 -> 29; 241 -> 68; 242 -> 83; 243 -> 146; 244 -> 70; 245 -> 144; 246 -> 60; 247 -> 155
      248 -> 23; 249 -> 221; 250 -> 233; 251 -> 63; 252 -> 187; 253 -> 223; 254 -> 184
      else -> 87
    }
  }
}
