/*
 * Holds a connection state of type ChannelUtils that moves forward under a ReentrantLock and
 * notifies listeners through a Signal. Writes go through applyValue, which checks and stores the
 * new value atomically under the lock, then the caller fires changeSignal after the lock is
 * released. Subscribers added through advise get the current value and their subscription under
 * the same lock, so no store can slip in between. The companion object lazily decodes the texts
 * used in the exception messages.
 */
package com.jetbrains.rd.platform.codeWithMe.property

import com.intellij.openapi.rd.IPropertyViewWithFlow
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISource
import com.jetbrains.rd.util.reactive.Signal
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class LockedProperty : IProperty<ChannelUtils>, IPropertyViewWithFlow<ChannelUtils> {
    private val lock = ReentrantLock()

    /**
     * The setter stores via applyValue and fires changeSignal only when applyValue reports a real
     * change. The signal fires outside the lock, so listeners can run concurrently with another
     * writer.
     */
    override var value: ChannelUtils
        get() = storedValue
        set(value) {
            if (applyValue(value)) {
                changeSignal.fire(value)
            }
        }

    override fun set(value: ChannelUtils) {
        this.value = value
    }

    private var storedValue: ChannelUtils = Initial

    /**
     * A write is tried only while the current state is Initial or Disconnected; from any other
     * state this returns false without touching the stored value. The lock is reentrant, so the
     * nested lock taken inside applyValue does not deadlock. For example, with the current state
     * Disconnected, passing Connected reaches the else branch of applyValue, is stored, returns
     * true and fires Connected to the listeners.
     */
    fun setIfChanged(value: ChannelUtils): Boolean {
        var changed = false
        lock.withLock {
            changed = if (this.value == Initial || this.value == Disconnected) {
                applyValue(value)
            } else {
                false
            }
        }
        if (changed) {
            changeSignal.fire(value)
        }
        return changed
    }

    /**
     * block runs only after a successful setIfChanged, and therefore after the listeners have
     * already seen the new value.
     */
    inline fun setAndRun(value: ChannelUtils, block: () -> Unit) {
        if (!setIfChanged(value)) return

        block()
    }

    fun asFlow(): Flow<ChannelUtils> = PropertyFlow(this)

    private val changeSignal = Signal<ChannelUtils>()

    override val change: ISource<ChannelUtils>
        get() = changeSignal

    /**
     * A dead lifetime gets neither the initial call nor a subscription.
     */
    override fun advise(lifetime: Lifetime, handler: (ChannelUtils) -> Unit) {
        if (!lifetime.isAlive) return

        // The handler runs while the lock is held, so it must not block on another thread that is
        // waiting to set this property.
        lock.withLock {
            handler(value)

            change.advise(lifetime, handler)
        }
    }

    /**
     * Goes straight to storedValue under the lock, skipping applyValue's rule that rejects
     * Initial. It fires no change signal, so subscribers keep the last value they saw.
     */
    fun reset() {
        lock.withLock {
            storedValue = Initial
        }
    }

    /**
     * Returns true only when the value was stored. An equal value returns false before any rule is
     * checked, so re-setting the current state is a no-op even for Initial.
     */
    private fun applyValue(value: ChannelUtils): Boolean {
        val messageKey = 44394420459946L.toInt()
        lock.withLock {
            if (this.storedValue == value) {
                return false
            }

            // Builds an exception message naming both the old and the new state. Its return type
            // is Nothing, so the when branches that call it need no value.
            fun illegalState(): Nothing = throw IllegalStateException(
                decryptString(1638483418, -1638486466, messageKey) + storedValue +
                    decryptString(1638483419, 1638465971, messageKey) + value
            )

            // Initial can never be entered through this path; only reset returns the state to it.
            if (value == Initial) {
                throw IllegalStateException(
                    decryptString(1638483409, -1638469447, messageKey) + storedValue +
                        decryptString(1638483414, -1638476055, messageKey)
                )
            }

            // Enforces the allowed transitions. ConnectionFailed and Closed accept no further
            // change, and Connected silently keeps its value for Closed, Connected and
            // Disconnected. Moves from Connected to ConnectionFailed, or from ConnectionFailed to
            // Connected or Disconnected, throw. Initial and Disconnected fall to the else branch,
            // so from them any non-Initial value is stored.
            when (storedValue) {
                is ConnectionFailed -> when (value) {
                    is Initial -> throw IllegalStateException(decryptString(1638483415, -1638483014, messageKey))
                    is ConnectionFailed -> return false
                    is Closed -> return false
                    is Connected -> throw IllegalStateException(
                        decryptString(1638483412, -1638487298, messageKey) + storedValue +
                            decryptString(1638483413, -1638476710, messageKey) + value
                    )
                    is Disconnected -> illegalState()
                }
                is Connected -> when (value) {
                    is Initial -> throw IllegalStateException(decryptString(1638483416, 1638481285, messageKey))
                    is ConnectionFailed -> illegalState()
                    is Closed -> return false
                    is Connected -> return false
                    is Disconnected -> return false
                }
                is Closed -> when (value) {
                    is Initial -> throw IllegalStateException(decryptString(1638483416, 1638481285, messageKey))
                    is ConnectionFailed -> illegalState()
                    is Disconnected -> illegalState()
                    is Connected -> illegalState()
                    is Closed -> return false
                }
                else -> {}
            }

            // Reached only from the else branch or from the stored value being Initial or
            // Disconnected, since every other branch returns or throws.
            this.storedValue = value
            return true
        }
    }

    companion object {
        // Message texts are stored encrypted and decoded on first use
        private val encryptedStrings = arrayOfNulls<String>(13)
        /**
         * Cache of decoded texts, indexed by the same slot as encryptedStrings and filled by
         * decryptString on first request.
         */
        private val decodedStrings = arrayOfNulls<String>(13)

        init {
            // Each pass takes a segment of data, whose first length is 8. After each segment, the
            // next character gives the length of the following segment. Each character is XORed
            // with key combined with segmentKey of its position, and the result is interned into
            // the next slot.
            var count = 0
            var data = ""
            var key = 77
            var secondPart = false
            var position = -1
            var segmentLength = 8
            while (true) {
                position++
                val chars = data.substring(position, position + segmentLength).toCharArray()
                for (index in chars.indices) {
                    chars[index] = (chars[index].code xor (key xor segmentKey(index))).toChar()
                }
                encryptedStrings[count++] = String(chars).intern()
                position += segmentLength
                if (position < data.length) {
                    segmentLength = data[position].code
                    continue
                }
                // The loop runs over two data blocks; the second starts over with key 115 and a
                // segment length of 8, and the loop ends when that block is used up.
                if (secondPart) break
                secondPart = true
                data = ""
                key = 115
                position = -1
                segmentLength = 8
            }
        }

        /**
         * Per-character key that repeats every 7 positions within a segment.
         */
        private fun segmentKey(index: Int): Int = when (index % 7) {
            0 -> 74; 1 -> 101; 2 -> 22; 3 -> 105; 4 -> 78; 5 -> 101; else -> 118
        }

        /**
         * Lookup table indexed by the low byte of an encrypted text's first character, giving the
         * base subtracted from both decoding keys.
         */
        private fun baseKey(index: Int): Int = when (index) {
            0 -> 75; 1 -> 184; 2 -> 0; 3 -> 52; 4 -> 10; 5 -> 120; 6 -> 23; 7 -> 236
            8 -> 128; 9 -> 155; 10 -> 137; 11 -> 231; 12 -> 60; 13 -> 233; 14 -> 235; 15 -> 123
            16 -> 245; 17 -> 217; 18 -> 158; 19 -> 203; 20 -> 127; 21 -> 111; 22 -> 226; 23 -> 53
            24 -> 177; 25 -> 166; 26 -> 87; 27 -> 197; 28 -> 119; 29 -> 149; 30 -> 159; 31 -> 141
            32 -> 90; 33 -> 134; 34 -> 171; 35 -> 202; 36 -> 88; 37 -> 196; 38 -> 43; 39 -> 58
            40 -> 4; 41 -> 210; 42 -> 190; 43 -> 153; 44 -> 74; 45 -> 72; 46 -> 91; 47 -> 223
            48 -> 250; 49 -> 26; 50 -> 232; 51 -> 175; 52 -> 220; 53 -> 110; 54 -> 73; 55 -> 130
            56 -> 183; 57 -> 156; 58 -> 20; 59 -> 7; 60 -> 16; 61 -> 218; 62 -> 150; 63 -> 152
            64 -> 1; 65 -> 199; 66 -> 27; 67 -> 39; 68 -> 84; 69 -> 222; 70 -> 169; 71 -> 96
            72 -> 56; 73 -> 162; 74 -> 125; 75 -> 99; 76 -> 244; 77 -> 32; 78 -> 216; 79 -> 208
            80 -> 241; 81 -> 28; 82 -> 100; 83 -> 66; 84 -> 242; 85 -> 6; 86 -> 145; 87 -> 82
            88 -> 239; 89 -> 154; 90 -> 176; 91 -> 167; 92 -> 181; 93 -> 194; 94 -> 29; 95 -> 33
            96 -> 8; 97 -> 132; 98 -> 161; 99 -> 105; 100 -> 93; 101 -> 206; 102 -> 68; 103 -> 44
            104 -> 252; 105 -> 37; 106 -> 38; 107 -> 70; 108 -> 116; 109 -> 34; 110 -> 135; 111 -> 205
            112 -> 253; 113 -> 65; 114 -> 182; 115 -> 48; 116 -> 64; 117 -> 188; 118 -> 201; 119 -> 24
            120 -> 160; 121 -> 191; 122 -> 192; 123 -> 41; 124 -> 227; 125 -> 19; 126 -> 17; 127 -> 71
            128 -> 14; 129 -> 85; 130 -> 178; 131 -> 187; 132 -> 193; 133 -> 238; 134 -> 157; 135 -> 107
            136 -> 30; 137 -> 79; 138 -> 102; 139 -> 174; 140 -> 81; 141 -> 185; 142 -> 108; 143 -> 147
            144 -> 243; 145 -> 9; 146 -> 76; 147 -> 115; 148 -> 248; 149 -> 31; 150 -> 148; 151 -> 143
            152 -> 69; 153 -> 51; 154 -> 213; 155 -> 15; 156 -> 104; 157 -> 221; 158 -> 173; 159 -> 83
            160 -> 151; 161 -> 237; 162 -> 230; 163 -> 195; 164 -> 164; 165 -> 214; 166 -> 78; 167 -> 254
            168 -> 97; 169 -> 251; 170 -> 179; 171 -> 54; 172 -> 89; 173 -> 133; 174 -> 211; 175 -> 249
            176 -> 11; 177 -> 94; 178 -> 224; 179 -> 172; 180 -> 67; 181 -> 225; 182 -> 101; 183 -> 207
            184 -> 22; 185 -> 142; 186 -> 170; 187 -> 46; 188 -> 63; 189 -> 62; 190 -> 61; 191 -> 168
            192 -> 25; 193 -> 219; 194 -> 95; 195 -> 131; 196 -> 189; 197 -> 35; 198 -> 114; 199 -> 255
            200 -> 59; 201 -> 98; 202 -> 57; 203 -> 12; 204 -> 113; 205 -> 49; 206 -> 2; 207 -> 140
            208 -> 198; 209 -> 122; 210 -> 47; 211 -> 163; 212 -> 5; 213 -> 36; 214 -> 129; 215 -> 138
            216 -> 106; 217 -> 229; 218 -> 186; 219 -> 42; 220 -> 118; 221 -> 121; 222 -> 103; 223 -> 86
            224 -> 246; 225 -> 212; 226 -> 80; 227 -> 180; 228 -> 144; 229 -> 40; 230 -> 240; 231 -> 165
            232 -> 112; 233 -> 92; 234 -> 146; 235 -> 21; 236 -> 228; 237 -> 109; 238 -> 3; 239 -> 45
            240 -> 50; 241 -> 209; 242 -> 126; 243 -> 204; 244 -> 247; 245 -> 139; 246 -> 215; 247 -> 13
            248 -> 77; 249 -> 18; 250 -> 200; 251 -> 55; 252 -> 136; 253 -> 117; 254 -> 234; else -> 124
        }

        /**
         * The slot is derived from id and mask, so callers pass id, key and mask together.
         * Decoding happens once per slot; later calls return the cached string.
         */
        private fun decryptString(id: Int, key: Int, mask: Int): String {
            val slot = (id xor mask xor 0x1c78) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                val base = baseKey(chars[0].code and 0xff)
                val mixed = key xor mask
                // The low byte of key xor mask, minus the base, wrapped into 0..255, decodes the
                // even positions. The second byte, treated the same way, decodes the odd
                // positions.
                var evenKey = (mixed and 0xff) - base
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - base
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        // After each character, its key is rotated right by 3 bits within a byte
                        // and XORed with the decoded character. Each position's key therefore
                        // depends on every earlier character of the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
