/*
 * Holds a connection state behind a ReentrantLock and exposes it as a reactive property with a
 * change signal and a flow. Every write except resetValue goes through setIfChanged, which under
 * the lock ignores equal values, throws on ConnectingState and either ignores or rejects any
 * change once the state is FailedState, DeferredValue or ClosedState. Accepted changes are fired
 * on the signal only after the lock is released. advise delivers the current value and subscribes
 * while holding the lock. Error messages come from a table in the companion object that is decoded
 * on first use and cached.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal

import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlinx.coroutines.flow.Flow

class SynchronizedProperty : IProperty<ConnectionCounter>, IPropertyViewWithFlow<ConnectionCounter> {
    /**
     * Guards writes to current and the read-and-subscribe step in advise; being reentrant lets
     * trySetValue call setIfChanged while already holding it.
     */
    private val lock = ReentrantLock()

    private var current: ConnectionCounter = ConnectingState

    /**
     * Subscribers get only accepted changes; resetValue never fires it.
     */
    private val changes = Signal<ConnectionCounter>()

    /**
     * Reading is not synchronized; writing goes through [setIfChanged] and fires a change on success.
     */
    override var value: ConnectionCounter
        get() = current
        set(newValue) {
            // setIfChanged has released the lock by now, so handlers run unlocked and may write
            // the property again without deadlocking.
            if (setIfChanged(newValue)) {
                changes.fire(newValue)
            }
        }

    /**
     * Delegates to the setter so the same transition rules and firing apply.
     */
    override fun set(newValue: ConnectionCounter) {
        value = newValue
    }

    /**
     * Sets a new value if it's allowed and returns true if modified.
     */
    fun trySetValue(newValue: ConnectionCounter): Boolean {
        // The state check and the write share one lock hold, so no other writer can move the state
        // out of ConnectingState or ConnectedState between them; from any other state this returns
        // false without calling setIfChanged.
        val isChanged = lock.withLock {
            if (value == ConnectingState || value == ConnectedState) setIfChanged(newValue)
            else false
        }
        // the change is fired outside of the lock
        if (isChanged) {
            changes.fire(newValue)
        }
        return isChanged
    }

    /**
     * The function sets proposed value, checks it according to [trySetValue] and runs block in case of success.
     */
    fun setAndRun(newValue: ConnectionCounter, block: () -> Unit) {
        // block runs after subscribers have been notified, outside the lock, and is skipped when
        // the value was equal or not allowed.
        if (trySetValue(newValue)) {
            block()
        }
    }

    override fun asFlow(): Flow<ConnectionCounter> = PropertyFlow(this)

    override val change: ISource<ConnectionCounter>
        get() = changes

    override fun advise(lifetime: Lifetime, handler: (ConnectionCounter) -> Unit) {
        // A terminated lifetime gets neither the current value nor a subscription.
        if (!lifetime.isAlive) return
        // Holding the lock means no writer can store a new value between the handler seeing the
        // current value and the subscription, so no change is missed.
        lock.withLock {
            handler(value)
            change.advise(lifetime, handler)
        }
    }

    /**
     * Writes current directly, skipping setIfChanged, so it is the only path in this class back to
     * ConnectingState, even from ClosedState or FailedState; because nothing is fired, subscribers
     * keep the last value they saw.
     */
    fun resetValue() {
        lock.withLock {
            this.current = ConnectingState
        }
    }

    /**
     * Sets value or returns false if it's couldn't be set.
     *
     * Returns false if the value is unchanged or if the current state ignores the new value.
     * Modifies the value and returns true when the current state is neither FailedState, DeferredValue nor ClosedState.
     * Throws on setting ConnectingState and on forbidden transitions.
     */
    private fun setIfChanged(newValue: ConnectionCounter): Boolean {
        // Seed for every decryptString call below, cut to its low 32 bits by toInt.
        val key = 54617753929494L.toInt()
        return lock.withLock {
            if (current == newValue) {
                return false
            }

            // The message lambda runs only when the check fails, so strings are decoded only then;
            // the exception is IllegalStateException.
            check(newValue != ConnectingState) {
                decryptString(-1345171410 - -12100, 1345171410 + 12774, key) + current +
                    decryptString(-1345171410 - -12103, 1345171410 + 10259, key)
            }

            // Terminal states never store the new value: allowed targets return false silently,
            // others throw via error.
            when (current) {
                is FailedState -> {
                    when (newValue) {
                        is ConnectingState -> error(decryptString(-1345171410 - -12102, 1345171410 - 3233, key))
                        is FailedState, is ClosedState -> Unit
                        is DeferredValue -> error(
                            decryptString(-1345171410 - -12105, -1345171410 - 7476, key) + current +
                                decryptString(-1345171410 - -12104, -1345171410 - -8469, key) + newValue
                        )
                        is ConnectedState -> error(
                            decryptString(-1345171410 - -12107, -1345171410 - 672, key) + current +
                                decryptString(-1345171410 - -12106, -1345171410 - 3470, key) + newValue
                        )
                    }
                    return false
                }
                is DeferredValue -> {
                    when (newValue) {
                        is ConnectingState -> error(decryptString(-1345171410 - -12109, -1345171410 - 2919, key))
                        is FailedState -> error(
                            decryptString(-1345171410 - -12107, -1345171410 - 672, key) + current +
                                decryptString(-1345171410 - -12106, -1345171410 - 3470, key) + newValue
                        )
                        is ClosedState, is DeferredValue -> {
                            // Nothing to do actually
                        }
                        is ConnectedState -> error(
                            decryptString(-1345171410 - -12107, -1345171410 - 672, key) + current +
                                decryptString(-1345171410 - -12106, -1345171410 - 3470, key) + newValue
                        )
                    }
                    return false
                }
                is ClosedState -> {
                    when (newValue) {
                        is ConnectingState -> error(decryptString(-1345171410 - -12109, -1345171410 - 2919, key))
                        is FailedState, is ConnectedState, is DeferredValue -> error(
                            decryptString(-1345171410 - -12107, -1345171410 - 672, key) + current +
                                decryptString(-1345171410 - -12106, -1345171410 - 3470, key) + newValue
                        )
                        is ClosedState -> Unit
                    }
                    return false
                }
                else -> {}
            }

            // Reached only when current matched none of the cases above, for example
            // ConnectedState moving to FailedState.
            current = newValue
            true
        }
    }

    companion object {
        /**
         * Cycled by character position in unpack, so positions 0 and 7 use the same mask.
         */
        private val CHUNK_MASKS = intArrayOf(99, 76, 58, 36, 111, 114, 83)

        /**
         * Indexed by the low byte of a string's first character to pick the shift that
         * decryptString subtracts from both keys.
         */
        private val KEY_SHIFTS = intArrayOf(
            108, 93, 123, 252, 7, 109, 173, 10, 212, 38, 225, 209, 116, 126, 37, 165,
            68, 65, 178, 224, 72, 125, 233, 131, 140, 98, 110, 132, 159, 204, 220, 163,
            244, 80, 43, 27, 136, 86, 99, 253, 120, 195, 88, 152, 158, 200, 32, 153,
            186, 33, 170, 255, 242, 239, 169, 147, 161, 211, 217, 167, 17, 215, 188, 79,
            50, 206, 61, 6, 221, 34, 250, 232, 23, 174, 47, 219, 40, 248, 134, 54,
            74, 187, 76, 182, 124, 24, 234, 3, 103, 107, 249, 44, 71, 238, 144, 67,
            218, 66, 237, 18, 77, 246, 105, 127, 171, 247, 143, 92, 100, 179, 192, 16,
            201, 183, 89, 160, 151, 73, 15, 30, 214, 130, 190, 0, 85, 4, 145, 82,
            119, 115, 53, 20, 78, 25, 46, 203, 180, 222, 138, 36, 210, 31, 55, 226,
            199, 11, 111, 1, 235, 181, 29, 154, 208, 13, 149, 197, 175, 148, 14, 83,
            251, 133, 162, 90, 45, 95, 213, 48, 28, 141, 146, 35, 196, 172, 223, 155,
            156, 189, 227, 69, 5, 39, 194, 21, 216, 185, 228, 191, 26, 75, 236, 49,
            56, 121, 101, 22, 117, 64, 168, 207, 52, 12, 137, 60, 139, 84, 70, 51,
            94, 114, 231, 198, 63, 57, 102, 122, 135, 157, 177, 230, 42, 184, 118, 2,
            19, 254, 202, 87, 97, 176, 9, 241, 229, 128, 240, 164, 245, 113, 96, 205,
            8, 41, 91, 104, 129, 59, 81, 112, 58, 106, 62, 142, 166, 193, 243, 150
        )

        private val encrypted: Array<String?>
        private val decrypted: Array<String?>

        init {
            // Encoded string table
            val strings = arrayOfNulls<String>(13)
            // The second call starts at the slot after the first call's last string, so both fill
            // one 13-slot table.
            val count = unpack("", 76, strings, 0)
            unpack("", 127, strings, count)
            encrypted = strings
            decrypted = arrayOfNulls(13)
        }

        /**
         * Splits length-prefixed chunks of [data] (the first chunk has length 8) and unmasks each into [into].
         */
        private fun unpack(data: String, key: Int, into: Array<String?>, start: Int): Int {
            // Chunks after the first take their length from the single character that follows the
            // previous chunk; the return value is the next free slot.
            var count = start
            var length = 8
            var pos = 0
            while (true) {
                val chars = data.substring(pos, pos + length).toCharArray()
                for (i in chars.indices) {
                    // Each character is XORed with the key combined with a position mask, for
                    // example position 8 uses CHUNK_MASKS[1].
                    chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
                }
                into[count++] = String(chars).intern()
                pos += length
                if (pos >= data.length) {
                    return count
                }
                length = data[pos].code
                pos++
            }
        }

        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // The id is mapped to a table slot, and only the low 16 bits are kept.
            val index = (id xor seed xor 0x3867) and 0xffff
            // Each slot is decoded once; later calls return the cached string.
            if (decrypted[index] == null) {
                val chars = encrypted[index]!!.toCharArray()
                val shift = KEY_SHIFTS[chars[0].code and 0xff]
                val mixed = key xor seed
                // The low byte of key xor seed, minus the shift and wrapped into 0..255; for
                // example 10 minus 20 gives -10, which becomes 246.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The same is done with the second byte for odd positions.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key rotates right by 3 within 8 bits and is XORed with the decoded
                        // character, so each output depends on all earlier ones of the same
                        // parity; for example key 1 becomes 32 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                decrypted[index] = String(chars).intern()
            }
            return decrypted[index]!!
        }
    }
}
