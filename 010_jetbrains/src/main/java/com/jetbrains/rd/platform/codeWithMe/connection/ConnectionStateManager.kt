/*
 * Validates and publishes connection state changes for a component. Callers hand states to
 * publishState, which only puts them into an event flow. Two coroutines, started at construction
 * on the supplied scope, read that flow. One calls terminate for each Terminated event. The other
 * checks the move against the current state, then stores it and calls onStateChanged. The current
 * state lives in a replaying shared flow seeded with NotConnected, which getCurrentState and
 * publicState read. Log and exception texts come from a companion string table that is unpacked
 * once and decoded per slot on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Subclasses supply the callback, the termination action and the name used as a prefix in debug
 * logs; the scope runs both collectors for the lifetime of the instance.
 */
abstract class ConnectionStateManager(private val scope: CoroutineScope) {

    protected val computationScope: CoroutineScope get() = scope

    abstract suspend fun onStateChanged(state: ConnectionStateKind)
    abstract fun getComponentName(): String

    /**
     * With a replay of one, the last value emitted counts as the current state. The seed is stored
     * synchronously by tryEmit, so first() has a value from construction on.
     */
    protected val currentState = MutableSharedFlow<ConnectionStateKind>(
        REPLAY_COUNT, BUFFER_CAPACITY
    ).also { it.tryEmit(ConnectionStateManager.initialState) }

    val publicState: SharedFlow<ConnectionStateKind> get() = currentState.asSharedFlow()

    /**
     * Holds raw requests before validation and has no seed; its replay of one still hands the
     * latest request to a collector that subscribes after a publish.
     */
    private val stateEvents = MutableSharedFlow<ConnectionStateKind>(
        REPLAY_COUNT, BUFFER_CAPACITY
    )

    init {
        // This collector sees every Terminated request whether or not the check accepts it, and it
        // runs apart from the other collector, so its order relative to onStateChanged is not
        // fixed.
        scope.launch {
            stateEvents.collect { newState ->
                if (newState is ConnectionStateKind.Terminated) {
                    terminate(newState.exitCode, newState.message)
                }
            }
        }
        scope.launch {
            stateEvents.collect { newState ->
                if (isTransitionAllowed(currentState.first(), newState)) {
                    // The state is stored before the callback runs, so onStateChanged sees the new
                    // value through getCurrentState.
                    currentState.emit(newState)
                    onStateChanged(newState)
                }
            }
        }
    }

    suspend fun publishState(state: ConnectionStateKind) {
        ConnectionStateManager.logger.let { log ->
            if (log.isDebugEnabled) {
                log.`debug`(
                    "${getComponentName()}${decodeString(252469153, 252461087, 79117340088522L.toInt())}$state",
                    null
                )
            }
        }
        // Suspends only while slow collectors leave the ten-slot buffer full; returning does not
        // mean the state was applied, because validation happens in the collector.
        stateEvents.emit(state)
    }

    abstract suspend fun terminate(exitCode: Int, message: String?)

    /**
     * Returns true to apply the state and false to drop it silently, which it does for a repeat of
     * the same kind. Forbidden moves throw. For example, Connected to Connecting logs an error
     * through reportInvalidTransition but still returns true, so the state becomes Connecting.
     */
    private fun isTransitionAllowed(
        currentValue: ConnectionStateKind,
        newValue: ConnectionStateKind
    ): Boolean {
        ConnectionStateManager.logger.let { log ->
            if (log.isDebugEnabled) {
                log.`debug`(
                    "${getComponentName()}${decodeString(840834869, -840839552, 120889603643485L.toInt())}$currentValue" +
                        "${decodeString(840834868, -840827562, 120889603643485L.toInt())}$newValue",
                    null
                )
            }
        }

        // Every move to NotConnected throws. A Terminated state accepts only a repeated
        // Terminated, which is ignored; anything else throws through sessionTerminated.
        return when (currentValue) {
            is ConnectionStateKind.NotConnected -> when (newValue) {
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.NotConnected -> illegalTransition(currentValue, newValue)

                is ConnectionStateKind.Connected,
                is ConnectionStateKind.Faulted,
                is ConnectionStateKind.Closed,
                is ConnectionStateKind.Declined,
                is ConnectionStateKind.Terminated -> reportInvalidTransition(currentValue, newValue)
            }

            is ConnectionStateKind.Connecting -> when (newValue) {
                is ConnectionStateKind.Connecting -> false
                is ConnectionStateKind.NotConnected -> illegalTransition(currentValue, newValue)
                else -> true
            }

            is ConnectionStateKind.Connected -> when (newValue) {
                is ConnectionStateKind.NotConnected -> illegalTransition(currentValue, newValue)
                is ConnectionStateKind.Connecting -> reportInvalidTransition(currentValue, newValue)
                is ConnectionStateKind.Connected -> false
                else -> true
            }

            is ConnectionStateKind.Faulted -> when (newValue) {
                is ConnectionStateKind.NotConnected -> illegalTransition(currentValue, newValue)
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.Faulted -> false
                is ConnectionStateKind.Terminated -> true
                else -> reportInvalidTransition(currentValue, newValue)
            }

            is ConnectionStateKind.Closed -> when (newValue) {
                is ConnectionStateKind.NotConnected -> illegalTransition(currentValue, newValue)
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.Closed -> false
                is ConnectionStateKind.Terminated -> true
                else -> reportInvalidTransition(currentValue, newValue)
            }

            is ConnectionStateKind.Declined -> when (newValue) {
                is ConnectionStateKind.NotConnected -> illegalTransition(currentValue, newValue)
                is ConnectionStateKind.Connecting -> true
                is ConnectionStateKind.Declined -> false
                is ConnectionStateKind.Terminated -> true
                else -> reportInvalidTransition(currentValue, newValue)
            }

            is ConnectionStateKind.Terminated -> when (newValue) {
                is ConnectionStateKind.Terminated -> false
                else -> sessionTerminated(currentValue, newValue)
            }
        }
    }

    /**
     * The Nothing return type lets this call stand as a Boolean branch in the when above.
     */
    private fun illegalTransition(
        currentState: ConnectionStateKind,
        newState: ConnectionStateKind.NotConnected
    ): Nothing {
        throw IllegalStateException(
            "${decodeString(-487604636, 487597072, 49126323550474L.toInt())}$currentState" +
                "${decodeString(-487604635, 487607895, 49126323550474L.toInt())}$newState"
        )
    }

    /**
     * Logs at error level yet accepts the transition, so the state is still emitted and
     * onStateChanged runs.
     */
    private fun reportInvalidTransition(currentState: ConnectionStateKind, newState: ConnectionStateKind): Boolean {
        ConnectionStateManager.logger.error(
            "${decodeString(2049588837, 2049578891, 76100475943177L.toInt())}$currentState" +
                "${decodeString(2049588838, -2049585580, 76100475943177L.toInt())}$newState"
        )
        return true
    }

    /**
     * Reached for any non-Terminated request after termination; its message carries both states.
     */
    private fun sessionTerminated(
        currentState: ConnectionStateKind.Terminated,
        newState: ConnectionStateKind
    ): Nothing {
        throw IllegalStateException(
            "${decodeString(-1253395250, 1253388480, 61977631486883L.toInt())}$currentState" +
                "${decodeString(-1253395252, 1253393662, 61977631486883L.toInt())}$newState"
        )
    }

    /**
     * Returns at once with the replayed value, because the flow is seeded at construction.
     */
    suspend fun getCurrentState(): ConnectionStateKind {
        return currentState.first()
    }

    companion object {
        private const val REPLAY_COUNT = 1
        private const val BUFFER_CAPACITY = 10

        // masks applied per character position while unpacking the string table
        private val segmentMasks = intArrayOf(12, 65, 86, 70, 121, 40, 35)

        // key offsets selected by the first character of an encoded entry
        private val keyTable = intArrayOf(
            138, 49, 11, 142, 146, 166, 195, 118, 151, 2,
            17, 192, 31, 230, 140, 121, 81, 83, 37, 131,
            53, 132, 238, 58, 63, 172, 161, 150, 226, 122,
            228, 112, 104, 14, 75, 215, 124, 216, 200, 239,
            194, 203, 76, 91, 62, 218, 108, 188, 120, 102,
            111, 99, 173, 98, 1, 13, 189, 182, 152, 92,
            10, 56, 165, 33, 59, 207, 116, 68, 233, 90,
            39, 64, 208, 71, 12, 95, 154, 155, 249, 135,
            237, 86, 210, 70, 6, 34, 211, 244, 5, 153,
            231, 23, 89, 107, 96, 0, 204, 130, 134, 191,
            28, 217, 7, 113, 109, 196, 44, 241, 105, 180,
            106, 243, 43, 139, 145, 193, 175, 73, 126, 19,
            186, 52, 201, 143, 162, 183, 254, 26, 32, 47,
            187, 57, 242, 235, 234, 176, 156, 220, 9, 178,
            160, 137, 77, 20, 148, 82, 197, 60, 40, 224,
            247, 129, 212, 41, 199, 213, 245, 46, 93, 205,
            87, 85, 117, 236, 51, 125, 240, 22, 147, 167,
            114, 110, 209, 80, 94, 61, 163, 222, 181, 223,
            45, 27, 198, 248, 101, 214, 128, 21, 78, 177,
            157, 48, 65, 84, 79, 141, 229, 66, 221, 190,
            127, 36, 18, 185, 72, 35, 179, 149, 4, 158,
            115, 171, 55, 54, 97, 227, 24, 164, 38, 74,
            232, 25, 88, 42, 251, 144, 169, 16, 202, 255,
            29, 170, 133, 174, 219, 123, 15, 69, 250, 184,
            159, 100, 3, 30, 67, 225, 103, 136, 50, 246,
            119, 253, 168, 252, 206, 8
        )

        /**
         * Declared after segmentMasks and keyTable, which unpackStrings reads during companion
         * initialisation; moving it above them would run the unpacking against uninitialised
         * arrays.
         */
        private val encodedStrings: Array<String?> = unpackStrings()
        /**
         * A cache parallel to encodedStrings, with the same size of nine, filled the first time
         * each slot is decoded.
         */
        private val decodedStrings = arrayOfNulls<String>(9)

        private val logger: Logger = Logger.getInstance(Companion::class.java)
        private val initialState: ConnectionStateKind = ConnectionStateKind.NotConnected

        // two packed blocks, each read as a chain of length-prefixed segments
        private fun unpackStrings(): Array<String?> {
            val result = arrayOfNulls<String>(9)
            var count = 0
            // Each triple holds the packed data, the length of its first segment and that block's
            // key; results from both blocks fill one array in order, and count carries over
            // between them.
            for ((data, firstLength, key) in listOf(Triple("", 14, 125), Triple("", 34, 23))) {
                var position = 0
                var length = firstLength
                if (data.isEmpty()) continue // string table not shipped: entries stay empty
                while (true) {
                    val chars = data.substring(position, position + length).toCharArray()
                    for (j in chars.indices) {
                        // The mask cycles over seven positions within a segment; for example, j
                        // equal to 8 uses segmentMasks[1].
                        chars[j] = (chars[j].code xor (key xor segmentMasks[j % 7])).toChar()
                    }
                    result[count++] = String(chars).intern()
                    position += length
                    if (position >= data.length) break
                    // Each later segment is preceded by one char whose code is its length; the
                    // loop stops once the position reaches the end of the data.
                    length = data[position].code
                    position++
                }
            }
            return result
        }

        private fun decodeString(slot: Int, key: Int, salt: Int): String {
            // Only the low 16 bits select the slot. An index outside the table gets an empty
            // string on the next line.
            val index = (slot xor salt xor 0xffffc76a.toInt()) and 0xffff
            // getOrNull also keeps out-of-range indexes away from decodedStrings, which has the
            // same size.
            if (encodedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
            decodedStrings[index]?.let { return it }
            val chars = encodedStrings[index]!!.toCharArray()
            // The low byte of the first encoded char picks an offset from keyTable, read before
            // that char is itself decoded.
            val offset = keyTable[chars[0].code and 0xff]
            val mixed = key xor salt
            // There are two seeds: the low byte of key xor salt serves even positions and the next
            // byte serves odd ones. Each has the offset subtracted and is wrapped into 0..255; for
            // example, 10 minus 30 gives 236.
            var even = (mixed and 0xff) - offset
            if (even < 0) {
                even += 256
            }
            var odd = ((mixed and 0xffff) ushr 8) - offset
            if (odd < 0) {
                odd += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor even).toChar()
                    // Rotates the 8-bit seed right by three and folds in the decoded char, so each
                    // char depends on all earlier chars of the same parity.
                    even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Storing the interned result means later calls for this slot return it without
            // decoding again.
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
