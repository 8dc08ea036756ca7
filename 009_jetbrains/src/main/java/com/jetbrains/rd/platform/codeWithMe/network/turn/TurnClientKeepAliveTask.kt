/*
 * Keeps a TURN allocation and its channel bindings from expiring by waking every refreshDelay
 * while the given Lifetime is alive. Each pass reads the client's active allocation, refreshes it
 * when it reports that a refresh is required, then rebinds each peer channel of the client's
 * socket that needs it. Errors in one pass are logged and the loop goes on, while cancellation or
 * interruption ends the task. Log texts come from a companion string table that is unmasked on
 * first lookup and cached by index.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnError
import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

/**
 * Holds no state beyond its constructor values; run is a suspend function, so cancelling the
 * coroutine running it stops the task.
 */
internal class TurnClientKeepAliveTask(private val turnClient: TurnClient,
                                       private val lifetime: Lifetime,
                                       private val refreshDelay: Duration) {
    @Suppress("TooGenericExceptionCaught")
    suspend fun run() {
        try {
            // Marks keep-alive as running on the shared TurnClient before the first wait; this
            // method only ever sets it to true.
            turnClient.isKeepAliveThreadRunning.set(true)
            TurnClient.logger.info(decryptString(1451956524, 1451951172, STRING_KEY.toInt()))

            while (lifetime.isAlive) {
                // The wait comes before the first check, so the first refresh happens one
                // refreshDelay after start; delay sits outside the inner try, so its cancellation
                // reaches the outer handler instead of being logged as an error.
                delay(refreshDelay)
                try {
                    TurnClient.logger.debug { decryptString(1451956525, 1451959870, STRING_KEY.toInt()) }

                    val allocation = turnClient.activeAllocationOrNull
                    TurnClient.logger.debug {
                        decryptString(1451956526, 1451960775, STRING_KEY.toInt()) + allocation?.relayedAddress
                    }
                    // With no allocation or a dead one the pass is skipped but the loop keeps
                    // going, so the task keeps polling until its own lifetime ends.
                    if (allocation == null) {
                        TurnClient.logger.info(decryptString(1451956527, 1451968393, STRING_KEY.toInt()))
                        continue
                    }

                    if (allocation.lifetime.isNotAlive) {
                        TurnClient.logger.info(decryptString(1451956520, 1451962166, STRING_KEY.toInt()))
                        continue
                    }

                    if (allocation.isRefreshRequired) {
                        turnClient.refreshAllocation()
                    }

                    TurnClient.logger.debug { decryptString(1451956521, 1451976109, STRING_KEY.toInt()) }
                    // Bindings are handled after the allocation step and only for entries whose
                    // isRefreshRequired is true; each rebind reuses the channel number with the
                    // peer address over UDP.
                    for (peerChannel in turnClient.socket.peersByChannel.values) {
                        if (peerChannel.isRefreshRequired) {
                            turnClient.channelBind(peerChannel.channelNumber,
                                TransportAddress(peerChannel.peerAddress, Transport.UDP))
                        }
                    }
                }
                catch(t: TurnError) {
                    // Catching per pass means one failed refresh or rebind is logged and the next
                    // pass still runs.
                    TurnClient.logger.error(decryptString(1451956523, 1451965648, STRING_KEY.toInt()) + t.message, t)
                }
                catch (t: Throwable) {
                    TurnClient.logger.error(decryptString(1451956516, -1451978553, STRING_KEY.toInt()) + t.message, t)
                }
            }
            TurnClient.logger.info(decryptString(1451956517, 1451958443, STRING_KEY.toInt()))
        }
        catch (ie: InterruptedException) {
            // Coroutine cancellation in kotlinx is this same java.util.concurrent type, so
            // cancelling during delay ends the task here with an info log rather than an error.
            TurnClient.logger.info(decryptString(1451956518, -1451974082, STRING_KEY.toInt()))
        }
        catch (cancellation: CancellationException) {
            TurnClient.logger.info(decryptString(1451956519, 1451951411, STRING_KEY.toInt()))
        }
        catch (t: Throwable) {
            TurnClient.logger.error(decryptString(1451956512, -1451975912, STRING_KEY.toInt()) + t.message, t)
        }
    }

    private companion object {
        /**
         * Only the low 32 bits matter, since each call passes STRING_KEY.toInt().
         */
        private const val STRING_KEY = 77385268760212L

        /**
         * Seven per-position masks, cycled by index % 7 when segments are unpacked in init.
         */
        private val SEGMENT_KEYS = intArrayOf(86, 21, 113, 53, 35, 70, 4)

        /**
         * 256 entries indexed by the low byte of an entry's first character; the value is
         * subtracted from both starting keys in decryptString.
         */
        private val CHAR_TABLE = intArrayOf(
            73, 87, 58, 126, 226, 236, 52, 122, 40, 228,
            227, 165, 10, 139, 45, 195, 105, 229, 135, 72,
            12, 59, 30, 34, 5, 182, 142, 106, 113, 110,
            241, 136, 65, 55, 210, 247, 101, 218, 239, 141,
            252, 102, 178, 244, 214, 118, 109, 202, 254, 68,
            233, 64, 170, 201, 250, 238, 100, 150, 14, 174,
            211, 86, 207, 1, 108, 38, 107, 147, 232, 223,
            78, 62, 67, 253, 35, 153, 208, 156, 125, 200,
            51, 116, 217, 209, 37, 16, 28, 49, 0, 179,
            119, 216, 192, 138, 206, 198, 33, 31, 8, 203,
            148, 146, 42, 186, 117, 237, 56, 164, 120, 81,
            70, 137, 2, 24, 32, 103, 248, 69, 243, 185,
            93, 180, 151, 115, 197, 183, 128, 48, 189, 144,
            235, 152, 6, 161, 162, 92, 20, 249, 154, 54,
            76, 204, 79, 168, 97, 145, 196, 26, 104, 169,
            17, 124, 143, 21, 149, 194, 3, 225, 157, 134,
            129, 163, 11, 43, 190, 90, 230, 127, 171, 71,
            27, 212, 188, 85, 213, 121, 176, 41, 199, 172,
            221, 245, 222, 7, 160, 112, 82, 83, 187, 84,
            234, 44, 36, 91, 133, 18, 46, 114, 240, 177,
            255, 88, 173, 224, 219, 175, 95, 158, 131, 53,
            215, 96, 66, 89, 50, 61, 220, 29, 140, 19,
            94, 242, 181, 13, 159, 80, 231, 132, 205, 77,
            155, 60, 98, 63, 111, 22, 74, 99, 25, 75,
            57, 166, 47, 251, 123, 130, 15, 4, 246, 193,
            184, 23, 191, 39, 167, 9
        )

        /**
         * Both arrays have 14 slots; decryptedStrings is filled lazily at the same index as its
         * source.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Splits the two packed blobs into length-prefixed segments and unmasks each one
        init {
            val strings = arrayOfNulls<String>(14)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var segmentLength = '8'.code
            // Starting at -1 makes the first segment begin at index 0; afterwards position lands
            // on the next length character, which is read and then skipped by the increment.
            var position = -1
            var blobKey = 106
            var lastBlob = false
            while (blob.isNotEmpty()) { // string table not shipped: entries stay empty
                position++
                val chars = blob.substring(position, position + segmentLength).toCharArray()
                for (index in chars.indices) {
                    // Each character is XORed with blobKey combined with a cycling segment key;
                    // for example index 8 uses SEGMENT_KEYS[1], which is 21.
                    chars[index] = (chars[index].code xor (blobKey xor SEGMENT_KEYS[index % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += segmentLength
                if (position < blobLength) {
                    segmentLength = blob[position].code
                    continue
                }
                // When the first blob runs out the state is reset for the second blob with its own
                // first length and key; lastBlob makes the end of the second blob stop the loop.
                if (lastBlob) {
                    break
                }
                blob = ""
                blobLength = blob.length
                segmentLength = '='.code
                position = -1
                blobKey = 41
                lastBlob = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(14)
        }

        // Deciphers one entry of the string table on first use and caches it
        private fun decryptString(selector: Int, seed: Int, key: Int): String {
            // The index is the low 16 bits of selector XOR key XOR a fixed mask; getOrNull gives
            // null past the 14 slots, which yields an empty string.
            val index = (selector xor key xor 0xffff97b8.toInt()) and 0xffff
            if (encryptedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                val offset = CHAR_TABLE[chars[0].code and 0xff]
                val mixed = seed xor key
                // Starting keys come from the low and second bytes of seed XOR key, each minus the
                // table offset and wrapped into 0..255; for example a byte of 5 with offset 10
                // gives -5, then 251.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // The key for this parity is rotated right by 3 within a byte and XORed
                        // with the decoded character, so even and odd positions run separate key
                        // chains; for example key 16 rotates to 2.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interning and caching let later calls with the same index return the same
                // instance without decoding again.
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }
}
