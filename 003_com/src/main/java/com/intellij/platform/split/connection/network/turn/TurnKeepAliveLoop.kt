/*
 * Runs a suspending keep-alive loop for a TURN client. The loop waits refreshDelay milliseconds,
 * looks up the client's active allocation, and skips the round if there is none or its lifetime
 * has ended. Otherwise it refreshes the allocation when required and re-binds each channel whose
 * binding needs refreshing. Failures inside a round are logged and the loop goes on, while
 * failures that escape the loop end it. Log texts come from a companion string table that is
 * unpacked once and decoded per index on first use, then cached.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.AllocationInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException

/**
 * Keep-alive loop that periodically refreshes TURN allocation and all active channel bindings.
 */
internal class TurnKeepAliveLoop(
    private val client: TurnClient,
    private val lifetime: Lifetime,
    private val refreshDelay: Long,
) {
    /**
     * The flag is set before the first wait, so the client sees the loop as running during the
     * initial delay. Because the delay comes first, the first refresh happens only after one full
     * refreshDelay.
     */
    suspend fun run() {
        client.isKeepAliveThreadRunning.set(true)
        TurnClient.logger.info(decryptString(309456270 + 20847, 309456270 + 16177, STRING_KEY))
        try {
            while (lifetime.isAlive) {
                delay(refreshDelay)

                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug(decryptString(309456270 + 20846, 309456270 + 25674, STRING_KEY))
                }
                val activeAllocation = client.getActiveAllocationOrNull()
                if (TurnClient.logger.isDebugEnabled) {
                    TurnClient.logger.debug("${decryptString(309456270 + 20849, -309456270 - 15355, STRING_KEY)}${activeAllocation?.relayedAddress}")
                }

                // Both skip branches still wait a full refreshDelay on the next pass, so an
                // allocation that is missing or dead is checked once per period.
                if (activeAllocation == null) {
                    TurnClient.logger.info(decryptString(309456270 + 20848, -309456270 - 24861, STRING_KEY))
                    continue
                }

                if (activeAllocation.lifetime.isNotAlive) {
                    TurnClient.logger.info(decryptString(309456270 + 20843, -309456270 - 36956, STRING_KEY))
                    continue
                }

                // The per-round try keeps one failed refresh from stopping later rounds. TurnError
                // is caught before the general Throwable case, so it gets its own message.
                try {
                    refreshAllocations(activeAllocation)
                } catch (turnError: TurnError) {
                    TurnClient.logger.error("${decryptString(309456270 + 20844, 309456270 + 26911, STRING_KEY)}${turnError.message}", turnError)
                } catch (error: Throwable) {
                    TurnClient.logger.error("${decryptString(309456270 + 20839, -309456270 - 23708, STRING_KEY)}${error.message}", error)
                }
            }

            TurnClient.logger.info(decryptString(309456270 + 20838, -309456270 - 32498, STRING_KEY))
        } catch (interrupted: InterruptedException) {
            TurnClient.logger.info(decryptString(309456270 + 20841, -309456270 - 32725, STRING_KEY))
        } catch (cancelled: CancellationException) {
            TurnClient.logger.info(decryptString(309456270 + 20840, 309456270 + 35434, STRING_KEY))
        } catch (error: Throwable) {
            TurnClient.logger.error("${decryptString(309456270 + 20835, 309456270 + 8008, STRING_KEY)}${error.message}", error)
        }
    }

    /**
     * If refreshAllocation throws, no channel bindings are renewed in that round. The caller's
     * catch logs the error, and the channels are retried one period later.
     */
    private suspend fun refreshAllocations(activeAllocation: AllocationInfo) {
        if (activeAllocation.isRefreshRequired) {
            client.refreshAllocation()
        }
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug(decryptString(309456270 + 20842, -309456270 - 23728, STRING_KEY))
        }

        for (peerChannel in client.socket.peersByChannel.values) {
            if (peerChannel.isRefreshRequired) {
                // Re-binds the same channel number to the same peer address, always over UDP.
                client.channelBind(peerChannel.channelNumber, TransportAddress(peerChannel.peerAddress, Transport.UDP))
            }
        }
    }

    companion object {
        /**
         * Only the low 32 bits of the literal are kept by toInt.
         */
        private val STRING_KEY = 34703645228306L.toInt()

        private fun decryptString(id: Int, salt: Int, key: Int): String {
            // getOrNull also yields null for an index past the table's end, so such ids return an
            // empty string instead of throwing.
            val index = (id xor key xor 0x3ef) and 0xFFFF
            if (encodedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
            decodedStrings[index]?.let { return it }

            val encoded = encodedStrings[index]!!
            var current = encoded.toCharArray()
            // The low byte of the first encoded char picks a seed from keys. When that byte lies
            // past the end of keys, the constant 100 is used.
            val seed = (current[0].code and 0xFF).let { if (it < keys.size) keys[it] else 100 }
            val mixed = salt xor key
            // Two 8-bit streams are derived: left from the low byte of salt xor key and right from
            // its second byte. The seed is subtracted from each, and the result is wrapped into
            // 0..255.
            var left = (mixed and 0xFF) - seed
            if (left < 0) left += 256
            var right = ((mixed and 0xFFFF) ushr 8) - seed
            if (right < 0) right += 256
            var step = 0

            // Even positions use left and odd positions use right. After each char is decoded, its
            // stream is rotated left by 5 within 8 bits and xored with that decoded char. For
            // example, 0x81 rotates to 0x30, so every char depends on the chars decoded before it
            // at the same parity.
            while (step < current.size) {
                if (step % 2 == 0) {
                    current[step] = (left xor current[step].code).toChar()
                    left = ((left shl 5) or (left ushr 3)) xor current[step].code
                    left = left and 0xFF
                } else {
                    current[step] = (right xor current[step].code).toChar()
                    right = ((right shl 5) or (right ushr 3)) xor current[step].code
                    right = right and 0xFF
                }
                step += 1
            }

            // The result is interned and cached by index, so each entry is decoded at most once
            // per call path.
            val decoded = String(current).intern()
            decodedStrings[index] = decoded
            return decodedStrings[index]!!
        }

        // Unpacks the string table: each blob is a sequence of chunks, every chunk after the first
        // is preceded by a char holding its length.
        private fun decodeStringTable(): Array<String?> {
            // Holds 14 slots, matching decodedStrings, and entries are filled in blob order.
            val strings = arrayOfNulls<String>(14)
            var count = 0
            val masks = intArrayOf(110, 127, 88, 42, 101, 20, 20)
            for ((blob, firstLength, blobKey) in listOf(Triple("", 56, 9), Triple("", 61, 40))) {
                // Starting at -1 lets position++ land on 0 for the first chunk and skip the length
                // char before later chunks. For example, a first chunk of 56 chars ends at
                // position 56, which is read as the next length, and the next chunk starts at 57.
                var position = -1
                var length = firstLength
                if (blob.isEmpty()) continue // string table not shipped: entries stay empty
                while (true) {
                    position++
                    val chars = blob.substring(position, position + length).toCharArray()
                    var i = 0
                    do {
                        // Each char is xored with blobKey xor masks[i % 7], so the mask repeats
                        // every seven chars within a chunk.
                        chars[i] = (chars[i].code xor (blobKey xor masks[i % 7])).toChar()
                        i++
                    } while (i < chars.size)
                    strings[count++] = String(chars).intern()
                    position += length
                    if (position >= blob.length) break
                    length = blob[position].code
                }
            }
            return strings
        }

        private val keys = intArrayOf(
            32, 111, 209, 164, 110, 185, 39, 125, 71, 90, 140, 169, 151, 230, 13, 167,
            92, 66, 160, 109, 180, 21, 228, 46, 99, 80, 4, 108, 16, 253, 142, 199,
            61, 127, 162, 244, 26, 2, 17, 59, 159, 35, 248, 153, 168, 1, 220, 83,
            235, 233, 239, 23, 231, 24, 246, 144, 48, 212, 250, 224, 254, 25, 20, 122,
            72, 117, 161, 202, 245, 115, 201, 91, 184, 193, 208, 112, 141, 78, 114, 165,
            50, 149, 5, 14, 102, 240, 251, 215, 188, 155, 163, 57, 42, 150, 31, 206,
            179, 94, 200, 170, 27, 176, 37, 29, 196, 47, 41, 101, 19, 89, 178, 189,
            216, 74, 210, 33, 76, 22, 116, 225, 70, 255, 93, 81, 56, 73, 148, 86,
            158, 192, 104, 9, 195, 243, 146, 36, 136, 187, 49, 96, 0, 252, 137, 6,
            175, 123, 249, 38, 247, 63, 40, 229, 85, 64, 18, 204, 51, 75, 62, 154,
            8, 28, 236, 30, 97, 67, 213, 129, 87, 222, 203, 12, 124, 133, 147, 241,
            10, 135, 226, 198, 172, 191, 113, 60, 69, 130, 3, 79, 126, 34, 65, 177,
            120, 55, 138, 121, 58, 214, 207, 145, 186, 132, 232, 131, 143, 119, 174, 95,
            173, 218, 166, 190, 237, 211, 197, 157, 82, 194, 15, 234, 128, 105, 77, 139,
            68, 7, 106, 156, 45, 238, 205, 223, 217, 88, 53, 183, 171, 134, 107, 219,
            52, 227, 43, 44, 221, 98, 118, 11, 242, 84, 103, 181, 54, 182, 152
        )

        /**
         * Built once during companion initialization, before any decryptString call can read it.
         */
        private val encodedStrings: Array<String?> = decodeStringTable()

        /**
         * This lazily filled cache shares its indexes with encodedStrings.
         */
        private val decodedStrings = arrayOfNulls<String>(14)
    }
}
