/*
 * Keeps a TURN allocation and its channel bindings from expiring by running a suspend loop that
 * waits a fixed delay and then refreshes whatever needs it. run owns the loop and its exit paths,
 * and refreshOnce does one pass. That pass reads the client's active allocation, refreshes the
 * allocation if required, and then re-binds every channel that needs it. The log text comes from
 * decryptString, which reads a companion-level string table filled once by the init block and
 * caches each result by slot.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnError
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.network.turn.TurnClient.Companion.logger
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException

/**
 * Keeps TURN-channel and TURN-allocation alive.
 *
 * @property client [TurnClient] instance
 * @property lifetime [Lifetime] of the keep-alive loop
 * @property refreshDelay delay between keep-alive loop iterations
 */
@Suppress("EXPERIMENTAL_API_USAGE")
internal class KeepAliveLoop(
    private val client: TurnClient,
    private val lifetime: Lifetime,
    private val refreshDelay: Long
) {
    /**
     * Runs until the lifetime ends or the coroutine is cancelled, and never rethrows. A
     * cancellation or interrupt is logged at info level, and any other throwable is logged as an
     * error and also ends the loop.
     */
    suspend fun run() {
        try {
            // Marks the loop as running on the shared client before the first wait.
            client.isKeepAliveThreadRunning.set(true)
            logger.info(decryptString(898484850 - 23516, -898484850 - -28585, STRING_KEY.toInt()))
            while (lifetime.isAlive) {
                // The wait comes before the refresh, so the first refresh happens only after
                // refreshDelay. If the lifetime ends during this wait, one more refreshOnce still
                // runs before the loop condition is checked again.
                delay(refreshDelay)

                refreshOnce()
            }
            logger.info(decryptString(898484850 - 23507, 898484850 - 21471, STRING_KEY.toInt()))
        } catch (e: InterruptedException) {
            logger.info(decryptString(898484850 - 23510, -898484850 - -22864, STRING_KEY.toInt()))
        } catch (e: CancellationException) {
            logger.info(decryptString(898484850 - 23509, -898484850 - -23016, STRING_KEY.toInt()))
        } catch (e: Throwable) {
            logger.error(decryptString(898484850 - 23512, 898484850 - 21492, STRING_KEY.toInt()) + e.message, e)
        }
    }

    /**
     * Performs one refresh pass and catches its own failures, so an error here skips only this
     * iteration and the loop keeps going.
     */
    private suspend fun refreshOnce() {
        logger.debug { decryptString(898484850 - 23515, -898484850 - -28148, STRING_KEY.toInt()) }
        val allocation = client.activeAllocationOrNull
        logger.debug { decryptString(898484850 - 23518, 898484850 - (-29349).toChar().code, STRING_KEY.toInt()) + allocation?.relayedAddress }

        // With no active allocation there is nothing to refresh, and no channels are touched.
        if (allocation == null) {
            logger.info(decryptString(898484850 - 23517, -898484850 - -(-17631).toChar().code, STRING_KEY.toInt()))
            return
        }

        // An allocation whose own lifetime has ended is skipped rather than refreshed.
        if (allocation.lifetime.isNotAlive) {
            logger.info(decryptString(898484850 - 23520, -898484850 - -(-21923).toChar().code, STRING_KEY.toInt()))
            return
        }

        try {
            // The allocation is refreshed before the channels are re-bound.
            if (allocation.isRefreshRequired) {
                client.refreshAllocation()
            }

            logger.debug { decryptString(898484850 - 23519, 898484850 - (-26563).toChar().code, STRING_KEY.toInt()) }
            client.socket.peersByChannel.values.forEach { channel ->
                if (channel.isRefreshRequired) {
                    // Sending ChannelBind again with the same channel number and peer renews that
                    // binding in TURN, over UDP.
                    client.channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
                }
            }
        } catch (e: TurnError) {
            // A TurnError gets its own log line, and like any other throwable it leaves the loop
            // running.
            logger.error(decryptString(898484850 - 23521, 898484850 - (-25583).toChar().code, STRING_KEY.toInt()) + e.message, e)
        } catch (e: Throwable) {
            // Just logging exception letting try again on next loop iteration.
            logger.error(decryptString(898484850 - 23508, 898484850 - (-16782).toChar().code, STRING_KEY.toInt()) + e.message, e)
        }
    }

    private companion object {
        // Key mixed into every string lookup
        private const val STRING_KEY = 109380830579066L

        /**
         * Seven keys, applied in turn by character position when chunks are unpacked.
         */
        private val CHAR_KEYS = intArrayOf(36, 59, 88, 17, 99, 88, 77)

        /**
         * Has 256 entries, indexed by the low byte of a stored string's first character to get the
         * shift used in decryptString.
         */
        private val SUBSTITUTION = intArrayOf(
            246, 94, 179, 215, 70, 136, 8, 164, 24, 173,
            95, 87, 174, 74, 178, 238, 203, 217, 252, 84,
            40, 60, 139, 46, 108, 5, 239, 82, 230, 137,
            209, 104, 152, 0, 6, 213, 47, 208, 20, 165,
            76, 227, 138, 37, 194, 201, 111, 66, 155, 11,
            158, 39, 195, 12, 197, 149, 211, 38, 177, 162,
            26, 167, 91, 188, 214, 192, 83, 126, 221, 64,
            28, 156, 32, 235, 80, 10, 22, 224, 169, 23,
            96, 249, 9, 171, 62, 132, 189, 69, 31, 7,
            216, 107, 19, 68, 41, 181, 150, 228, 229, 206,
            33, 147, 115, 103, 128, 255, 123, 219, 17, 102,
            210, 29, 58, 142, 148, 35, 75, 27, 191, 154,
            55, 242, 241, 16, 240, 113, 97, 98, 43, 21,
            78, 161, 144, 13, 127, 254, 50, 198, 44, 2,
            67, 57, 196, 160, 72, 77, 141, 187, 183, 114,
            207, 122, 25, 99, 190, 53, 151, 143, 71, 59,
            65, 73, 81, 3, 233, 93, 129, 159, 236, 120,
            1, 34, 220, 101, 205, 157, 180, 18, 251, 145,
            100, 170, 176, 117, 182, 140, 163, 131, 52, 243,
            248, 204, 54, 225, 4, 202, 125, 63, 218, 116,
            118, 14, 185, 89, 223, 85, 172, 15, 119, 222,
            133, 30, 86, 42, 109, 112, 184, 51, 130, 250,
            48, 253, 166, 49, 153, 226, 106, 231, 121, 90,
            36, 56, 105, 110, 212, 200, 45, 124, 79, 146,
            88, 61, 193, 234, 175, 168, 247, 135, 199, 245,
            134, 232, 92, 244, 237, 186
        )

        /**
         * Both tables have 14 slots indexed the same way. The first holds unpacked strings and the
         * second caches results.
         */
        private val encryptedStrings: Array<String?> = arrayOfNulls(14)
        private val decryptedStrings: Array<String?> = arrayOfNulls(14)

        init {
            var count = 0
            // Each unpackStrings call returns the next free slot, so the second call continues
            // filling from where the first stopped.
            count = unpackStrings("", '8'.code, 29, count)
            unpackStrings("", '='.code, 126, count)
        }

        // Splits length-prefixed chunks out of the data and stores them in the encrypted table
        private fun unpackStrings(data: String, firstLength: Int, xorBase: Int, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            if (data.isEmpty()) return count // string table not shipped: entries stay empty
            while (true) {
                // The first chunk's length is firstLength. After that, each chunk's length is the
                // character just before it.
                val chars = data.substring(pos, pos + length).toCharArray()
                for (j in chars.indices) {
                    // Each character is XORed with xorBase XOR CHAR_KEYS[j % 7], so the key
                    // repeats every seven characters.
                    chars[j] = (chars[j].code xor (xorBase xor CHAR_KEYS[j % 7])).toChar()
                }
                encryptedStrings[count++] = String(chars).intern()
                pos += length
                if (pos >= data.length) {
                    return count
                }
                length = data[pos].code
                pos++
            }
        }

        private fun decryptString(id: Int, seed: Int, key: Int): String {
            // Masking to 16 bits gives a non-negative slot, and getOrNull below turns any slot
            // past the table into an empty string.
            val slot = (id xor key xor 0x27ec) and 0xffff
            if (encryptedStrings.getOrNull(slot) == null) return "" // string table not shipped: empty strings
            decryptedStrings[slot]?.let { return it }
            val chars = encryptedStrings[slot]!!.toCharArray()
            val shift = SUBSTITUTION[chars[0].code and 0xff]
            val mixed = seed xor key
            // The even-position key is the low byte of seed XOR key minus the shift, wrapped into
            // 0..255. For example, a low byte of 10 with a shift of 20 gives -10, which becomes
            // 246.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // The odd-position key comes from bits 8 to 15 of the same mixed value, wrapped the
            // same way.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // Rotates the key right by 3 within 8 bits and XORs in the character just
                    // produced, so each output feeds the key for the next even position. Odd
                    // positions work the same way with their own key.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // The result is stored in the cache, so later calls for this slot return it without
            // redoing the work.
            val result = String(chars).intern()
            decryptedStrings[slot] = result
            return result
        }
    }
}
