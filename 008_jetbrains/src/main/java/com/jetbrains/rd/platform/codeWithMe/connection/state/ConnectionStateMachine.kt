/*
 * Validates and applies connection state changes through two coroutine pipelines. Callers request
 * a state with emitState, which puts it on an event flow. A collector in scope compares each
 * request with the latest state replayed from the state flow and re-emits it there when
 * isValidTransition allows. A second collector hands each state emitted to that flow to the
 * subclass's applyState. Log and error texts come from a string table in the companion, decoded on
 * first use by decryptString.
 */
package com.jetbrains.rd.platform.codeWithMe.connection.state

import com.intellij.openapi.diagnostic.logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Closed
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Connecting
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Declined
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Faulted
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.NotConnected
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind.Terminated
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionCounter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Keeps track of the connection state.
 * Requested states are checked against the current state before they are applied.
 *
 * @param scope scope in which requested state changes are processed
 */
abstract class ConnectionStateMachine(protected val scope: CoroutineScope) {
    /**
     * Holds the current state. With a replay of one, the latest state is always stored, so first()
     * returns it at once instead of waiting. The constructor's tryEmit seeds it with initialState,
     * so a value exists before any collector subscribes.
     */
    private val stateFlow = MutableSharedFlow<ConnectionStateKind>(
        replay = replayCount,
        extraBufferCapacity = bufferCapacity
    ).apply { tryEmit(initialState) }

    /**
     * Represents the current state of the session.
     */
    protected val currentState: MutableSharedFlow<ConnectionStateKind>
        get() = stateFlow

    /**
     * Requested state changes, processed in order.
     */
    private val eventFlow = MutableSharedFlow<ConnectionStateKind>(
        replay = replayCount,
        extraBufferCapacity = bufferCapacity
    )

    /**
     * Both collectors are launched in scope, and the dispatcher decides whether they start before
     * a subclass constructor has finished. The state collector first receives the replayed state,
     * so applyState is called once for the initial NotConnected.
     */
    init {
        // Requests are checked one at a time in this single coroutine, so each check reads the
        // state that the previous accepted request produced. An exception thrown by
        // isValidTransition ends this coroutine, and later requests are then no longer applied.
        scope.launch {
            eventFlow.collect { newState ->
                val previousState = stateFlow.first()
                if (isValidTransition(previousState, newState)) {
                    // This call suspends once the ten-slot buffer is full and the state collector
                    // is still busy in applyState, which also holds back processing of further
                    // requests.
                    stateFlow.emit(newState)
                }
            }
        }
        scope.launch {
            stateFlow.collect { state -> applyState(state) }
        }
        // The count is read, incremented by one and written back, and this happens only when
        // DebugFlags reports enabled.
        if (DebugFlags.isEnabled()) {
            ConnectionCounter.setCount(ConnectionCounter.getCount() + 1)
        }
    }

    /**
     * Tag prepended to log messages.
     */
    abstract val logTag: String

    /**
     * Terminates the session with exit code [exitCode].
     */
    abstract suspend fun terminate(exitCode: Int, message: String?)

    /**
     * Performs additional work related to transitioning to a new state.
     */
    abstract suspend fun applyState(state: ConnectionStateKind)

    /**
     * Flow of the current connection state to be observed by external clients.
     */
    val stateFlowValue: SharedFlow<ConnectionStateKind>
        get() = stateFlow.asSharedFlow()

    /**
     * Requests a transition to [state].
     */
    suspend fun emitState(state: ConnectionStateKind) {
        // The key and the two computed arguments select an entry of the companion's string table
        // through decryptString, and that entry gives the message text. The message is written
        // only when DebugFlags is off and the logger has debug level enabled.
        val key = 95159002728971L
        if (!DebugFlags.isEnabled() && log.isDebugEnabled) {
            log.debug("$logTag${decryptString(292679310 - 3087, 292679310 - 5584, key.toInt())}$state", null)
        }
        // With no subscriber yet, a shared flow keeps only its replay value, so only the last
        // request made before the collector starts survives. Once a subscriber exists, this call
        // suspends when the buffer is full.
        eventFlow.emit(state)
    }

    /**
     * Returns the current state.
     */
    suspend fun awaitState(): ConnectionStateKind = stateFlow.first()

    /**
     * Checks whether the transition from [currentValue] to [newValue] is allowed.
     */
    private fun isValidTransition(currentValue: ConnectionStateKind, newValue: ConnectionStateKind): Boolean {
        // The debug message is built from two table entries, with the current and requested states
        // placed after them.
        val key = 86507794785911L
        if (!DebugFlags.isEnabled() && log.isDebugEnabled) {
            log.debug(
                "$logTag${decryptString(1436527200 - (-25504).toChar().code, -1436527200 - -(-27414).toChar().code, key.toInt())}$currentValue" +
                    "${decryptString(1436527200 - (-25505).toChar().code, 1436527200 - 18913, key.toInt())}$newValue",
                null
            )
        }
        // Results fall into three groups: true applies the state, false drops it silently, and the
        // fail helpers throw. Requesting the state already held returns false, except for
        // NotConnected, and any request to move to NotConnected throws. For example, Connected to
        // Connecting logs an error but still returns true, so Connecting is applied. Each branch
        // lists all seven kinds without an else, so adding a kind stops compilation until every
        // branch handles it.
        return when (currentValue) {
            is NotConnected -> when (newValue) {
                is NotConnected -> failTransitionToNotConnected(currentValue, newValue)
                is Connecting -> true
                is Connected -> logInvalidTransition(currentValue, newValue)
                is Faulted -> logInvalidTransition(currentValue, newValue)
                is Closed -> logInvalidTransition(currentValue, newValue)
                is Declined -> logInvalidTransition(currentValue, newValue)
                is Terminated -> logInvalidTransition(currentValue, newValue)
            }

            is Connecting -> when (newValue) {
                is NotConnected -> failTransitionToNotConnected(currentValue, newValue)
                is Connecting -> false
                is Connected -> true
                is Faulted -> true
                is Closed -> true
                is Declined -> true
                is Terminated -> true
            }

            is Connected -> when (newValue) {
                is NotConnected -> failTransitionToNotConnected(currentValue, newValue)
                is Connecting -> logInvalidTransition(currentValue, newValue)
                is Connected -> false
                is Faulted -> true
                is Closed -> true
                is Declined -> true
                is Terminated -> true
            }

            is Faulted -> when (newValue) {
                is NotConnected -> failTransitionToNotConnected(currentValue, newValue)
                is Connecting -> true
                is Connected -> logInvalidTransition(currentValue, newValue)
                is Faulted -> false
                is Closed -> logInvalidTransition(currentValue, newValue)
                is Declined -> logInvalidTransition(currentValue, newValue)
                is Terminated -> true
            }

            is Closed -> when (newValue) {
                is NotConnected -> failTransitionToNotConnected(currentValue, newValue)
                is Connecting -> true
                is Connected -> logInvalidTransition(currentValue, newValue)
                is Faulted -> logInvalidTransition(currentValue, newValue)
                is Closed -> false
                is Declined -> logInvalidTransition(currentValue, newValue)
                is Terminated -> true
            }

            is Declined -> when (newValue) {
                is NotConnected -> failTransitionToNotConnected(currentValue, newValue)
                is Connecting -> true
                is Connected -> logInvalidTransition(currentValue, newValue)
                is Faulted -> logInvalidTransition(currentValue, newValue)
                is Closed -> logInvalidTransition(currentValue, newValue)
                is Declined -> false
                is Terminated -> true
            }

            is Terminated -> when (newValue) {
                is NotConnected -> failTransitionFromTerminated(currentValue, newValue)
                is Connecting -> failTransitionFromTerminated(currentValue, newValue)
                is Connected -> failTransitionFromTerminated(currentValue, newValue)
                is Faulted -> failTransitionFromTerminated(currentValue, newValue)
                is Closed -> failTransitionFromTerminated(currentValue, newValue)
                is Declined -> failTransitionFromTerminated(currentValue, newValue)
                is Terminated -> false
            }
        }
    }

    /**
     * error throws IllegalStateException. The Nothing return type lets this call stand in place of
     * a Boolean in the transition table.
     */
    private fun failTransitionToNotConnected(currentState: ConnectionStateKind, newState: NotConnected): Nothing {
        val key = 41027437976779L
        error(
            "${decryptString(-1910345250 - 15652, -1910345250 - -318, key.toInt())}$currentState" +
                "${decryptString(-1910345250 - 15651, 1910345250 + 21077, key.toInt())}$newState"
        )
    }

    /**
     * Logs the pair at error level but does not reject it.
     */
    private fun logInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
        val key = 84242417511474L
        log.error(
            "${decryptString(-929024160 - -(-13087).toChar().code, -929024160 - -(-9802).toChar().code, key.toInt())}$currentState" +
                "${decryptString(-929024160 - -(-13086).toChar().code, 929024160 - (-2030).toChar().code, key.toInt())}$newState"
        )
        // Returning true means the caller still emits the new state.
        return true
    }

    /**
     * Terminated accepts no other state. Every request other than Terminated throws, and
     * Terminated to Terminated returns false.
     */
    private fun failTransitionFromTerminated(currentState: Terminated, newState: ConnectionStateKind): Nothing {
        val key = 22867002722253L
        error(
            "${decryptString(-596892780 - -(-13269).toChar().code, -596892780 - -28422, key.toInt())}$currentState" +
                "${decryptString(-596892780 - -(-13271).toChar().code, 596892780 - (-24325).toChar().code, key.toInt())}$newState"
        )
    }

    /**
     * Companion members are initialized in textual order, so the string table is ready before log
     * and initialState, and before any instance is built.
     */
    companion object {
        /**
         * One replayed value per flow is what lets first() act as a read of the latest value.
         */
        private const val replayCount = 1
        /**
         * This is the number of extra slots a shared flow buffers for slow subscribers before emit
         * suspends.
         */
        private const val bufferCapacity = 10
        /**
         * Each array holds nine slots, and the same slot index refers to the same entry in both.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Each slot stays null until decryptString decodes its entry for the first time.
         */
        private val decryptedStrings: Array<String?>

        // Decodes the encoded string table read by decryptString.
        init {
            // Entries are stored in the order they are decoded, with count giving the next free
            // slot.
            val strings = arrayOfNulls<String>(9)
            var count = 0
            var blob = ""
            var blobLength = "".length
            // This is the length of the first entry. Later entries take their length from the
            // character that precedes them.
            var chunkLength = 14
            // Starting at -1 lets the increment at the top of the loop land on 0 the first time.
            // On later rounds the increment skips the length character.
            var index = -1
            var xorKey = 118
            var secondBlob = false
            while (true) {
                index++
                val chars = blob.substring(index, index + chunkLength).toCharArray()
                var position = 0
                do {
                    // The mask repeats every seven characters. For example, position 9 uses the
                    // same mask as position 2, because 9 % 7 is 2.
                    val mask = when (position % 7) {
                        0 -> 110
                        1 -> 30
                        2 -> 6
                        3 -> 4
                        4 -> 66
                        5 -> 43
                        else -> 126
                    }
                    // Each character is XORed with the current xorKey combined with the mask for
                    // its position.
                    chars[position] = (chars[position].code xor (xorKey xor mask)).toChar()
                    position++
                } while (position < chars.size)
                strings[count++] = String(chars).intern()
                // This moves index onto the length character of the next entry. If it is past the
                // end, the current blob is finished.
                index += chunkLength
                if (index < blobLength) {
                    // Each following entry is prefixed with its length.
                    chunkLength = blob[index].code
                    continue
                }
                // The second blob is the last one. After the first blob, the state is reset with a
                // new xorKey and a first length of '"'.code, which is 34.
                if (secondBlob) break
                blob = ""
                blobLength = "".length
                chunkLength = '"'.code
                index = -1
                xorKey = 45
                secondBlob = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(9)
        }

        private val log = logger<Companion>()
        private val initialState: ConnectionStateKind = NotConnected

        // Decodes the table entry selected by the arguments once and caches it.
        private fun decryptString(first: Int, second: Int, key: Int): String {
            // The slot is derived from the first argument and the key, and only its low 16 bits
            // are kept.
            val slot = (first xor key xor 0xffffe875.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The starting shift comes from a fixed lookup on the low byte of the entry's
                // first encoded character.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 55; 1 -> 247; 2 -> 69; 3 -> 148; 4 -> 139; 5 -> 53; 6 -> 215; 7 -> 24
                    8 -> 189; 9 -> 193; 10 -> 105; 11 -> 115; 12 -> 197; 13 -> 59; 14 -> 187; 15 -> 7
                    16 -> 2; 17 -> 79; 18 -> 70; 19 -> 82; 20 -> 166; 21 -> 170; 22 -> 45; 23 -> 180
                    24 -> 88; 25 -> 152; 26 -> 116; 27 -> 214; 28 -> 12; 29 -> 43; 30 -> 75; 31 -> 140
                    32 -> 231; 33 -> 34; 34 -> 63; 35 -> 207; 36 -> 62; 37 -> 54; 38 -> 33; 39 -> 243
                    40 -> 200; 41 -> 49; 42 -> 110; 43 -> 20; 44 -> 83; 45 -> 226; 46 -> 162; 47 -> 157
                    48 -> 250; 49 -> 254; 50 -> 40; 51 -> 124; 52 -> 178; 53 -> 64; 54 -> 86; 55 -> 210
                    56 -> 203; 57 -> 11; 58 -> 46; 59 -> 99; 60 -> 164; 61 -> 76; 62 -> 155; 63 -> 5
                    64 -> 127; 65 -> 198; 66 -> 186; 67 -> 190; 68 -> 39; 69 -> 213; 70 -> 253; 71 -> 220
                    72 -> 103; 73 -> 28; 74 -> 158; 75 -> 78; 76 -> 9; 77 -> 32; 78 -> 163; 79 -> 194
                    80 -> 159; 81 -> 177; 82 -> 235; 83 -> 3; 84 -> 96; 85 -> 94; 86 -> 106; 87 -> 145
                    88 -> 91; 89 -> 150; 90 -> 239; 91 -> 48; 92 -> 102; 93 -> 252; 94 -> 196; 95 -> 114
                    96 -> 208; 97 -> 50; 98 -> 240; 99 -> 6; 100 -> 181; 101 -> 249; 102 -> 87; 103 -> 67
                    104 -> 65; 105 -> 169; 106 -> 126; 107 -> 179; 108 -> 201; 109 -> 47; 110 -> 92; 111 -> 125
                    112 -> 209; 113 -> 74; 114 -> 57; 115 -> 51; 116 -> 255; 117 -> 219; 118 -> 137; 119 -> 165
                    120 -> 212; 121 -> 19; 122 -> 100; 123 -> 21; 124 -> 77; 125 -> 112; 126 -> 41; 127 -> 1
                    128 -> 15; 129 -> 80; 130 -> 202; 131 -> 108; 132 -> 246; 133 -> 117; 134 -> 167; 135 -> 44
                    136 -> 171; 137 -> 89; 138 -> 128; 139 -> 133; 140 -> 120; 141 -> 13; 142 -> 4; 143 -> 71
                    144 -> 29; 145 -> 151; 146 -> 211; 147 -> 154; 148 -> 132; 149 -> 27; 150 -> 58; 151 -> 204
                    152 -> 18; 153 -> 38; 154 -> 22; 155 -> 66; 156 -> 23; 157 -> 123; 158 -> 35; 159 -> 230
                    160 -> 81; 161 -> 225; 162 -> 173; 163 -> 16; 164 -> 161; 165 -> 85; 166 -> 175; 167 -> 236
                    168 -> 241; 169 -> 149; 170 -> 25; 171 -> 251; 172 -> 119; 173 -> 222; 174 -> 26; 175 -> 156
                    176 -> 216; 177 -> 121; 178 -> 221; 179 -> 188; 180 -> 168; 181 -> 147; 182 -> 135; 183 -> 90
                    184 -> 234; 185 -> 185; 186 -> 142; 187 -> 227; 188 -> 122; 189 -> 176; 190 -> 10; 191 -> 229
                    192 -> 93; 193 -> 30; 194 -> 143; 195 -> 129; 196 -> 244; 197 -> 111; 198 -> 68; 199 -> 113
                    200 -> 31; 201 -> 237; 202 -> 134; 203 -> 248; 204 -> 109; 205 -> 182; 206 -> 160; 207 -> 0
                    208 -> 183; 209 -> 52; 210 -> 104; 211 -> 218; 212 -> 232; 213 -> 14; 214 -> 233; 215 -> 184
                    216 -> 195; 217 -> 130; 218 -> 153; 219 -> 95; 220 -> 223; 221 -> 172; 222 -> 107; 223 -> 61
                    224 -> 8; 225 -> 228; 226 -> 56; 227 -> 242; 228 -> 97; 229 -> 98; 230 -> 138; 231 -> 141
                    232 -> 42; 233 -> 72; 234 -> 118; 235 -> 199; 236 -> 192; 237 -> 144; 238 -> 17; 239 -> 206
                    240 -> 36; 241 -> 224; 242 -> 101; 243 -> 245; 244 -> 37; 245 -> 136; 246 -> 73; 247 -> 84
                    248 -> 191; 249 -> 238; 250 -> 217; 251 -> 60; 252 -> 174; 253 -> 146; 254 -> 205
                    else -> 131
                }
                // The second argument mixed with the key gives two seeds: the low byte for even
                // positions and the next byte for odd positions.
                val mixed = second xor key
                var evenKey = (mixed and 0xff) - shift
                // This wraps the value into the range 0 to 255. For example, a low byte of 10 with
                // a shift of 20 gives -10, which becomes 246.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd characters use separate running keys. After each character is
                // decoded, its key is rotated right by three bits within eight bits and XORed with
                // the decoded character. For example, a key of 1 rotates to 32, and 32 is then
                // XORed with the decoded character and masked to a byte.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded text is interned and cached, so later calls for the same slot return
                // it without decoding again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
