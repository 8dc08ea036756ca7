/*
 * Runs one connection attempt through an endpoint as a suspend function on a coroutine scope. It
 * waits for the endpoint's transport, assigns it the port, registers it with the session, waits
 * until the session reports it ready, and then tries to complete the shared future with it. Each
 * exit logs through text produced by a companion decoder that builds its string table once and
 * caches each decoded entry. The nested lifetime, the shared counter and the token go to
 * TransportStarter.notifyCreatorDone on every path that does not complete the future.
 */
package com.jetbrains.rd.platform.codeWithMe.session.lifetime

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * Single connection attempt of [TransportStarter] through one [Endpoint]: waits for the endpoint's transport,
 * registers it and, once it is ready, completes [connectFuture] with it.
 * Every unsuccessful outcome is reported through [TransportStarter.notifyCreatorDone].
 */
internal class ConnectJob(
    private val lifetimeDefinition: LifetimeDefinition,
    private val endpoint: Endpoint,
    private val description: String,
    private val port: Int,
    private val session: TransportStarter,
    private val connectFuture: CompletableFuture<TransportInfo>,
    private val counter: AtomicInteger,
    private val token: String
) : suspend (CoroutineScope) -> Unit {

    /**
     * The steps run strictly in order (await the transport, set the port, register, await
     * readiness, complete the future), and each failing step returns early after reporting.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // The same seed goes to every decryptString call; only its low 32 bits, taken by toInt(),
        // take part in selecting and decoding a string.
        val seed = 127532845126432L
        Logging.getLogger().debug { description + decryptString(1913753070 + 12482, 1913753070 + 17912, seed.toInt()) }

        // This lifetime is nested under the job's definition, so it ends when the parent ends; it
        // bounds the transport wait and is handed to notifyCreatorDone.
        val lifetime = lifetimeDefinition.createNested()

        try {
            Logging.getLogger().debug { description + decryptString(1913753070 + 12483, 1913753070 - 2630, seed.toInt()) + endpoint.name }
            // A null result means the endpoint produced no transport, which is handled below as a
            // failed attempt.
            val transport = endpoint.awaitTransport(lifetime)

            Logging.getLogger().info(description + decryptString(1913753070 + 12484, 1913753070 + 13006, seed.toInt()) + transport?.name)

            val t = transport

            if (t == null) {
                Logging.getLogger().debug { description + decryptString(1913753070 + 12485, -1913753070 - 20441, seed.toInt()) }
                TransportStarter.notifyCreatorDone(counter, session, connectFuture, token, port, description, endpoint, lifetime)
                Logging.getLogger().debug { description + decryptString(1913753070 + 12486, -1913753070 - 8884, seed.toInt()) }
                return
            }

            // The port is assigned before the transport is registered or awaited.
            t.setPort(port)

            TransportStarter.registerTransportOf(session, description, t)

            // A false status means the transport never became ready, and that case is reported
            // like a missing transport.
            val status = TransportStarter.awaitReadyOf(session, description, t)

            if (!status) {
                Logging.getLogger().info(description + decryptString(1913753070 + 12487, -1913753070 - 11808, seed.toInt()) + t.name + decryptString(1913753070 + 12488, -1913753070 - 17124, seed.toInt()))
                TransportStarter.notifyCreatorDone(counter, session, connectFuture, token, port, description, endpoint, lifetime)
                Logging.getLogger().debug { description + decryptString(1913753070 + 12489, 1913753070 + 2587, seed.toInt()) }
                return
            }

            Logging.getLogger().info(description + decryptString(1913753070 + 12490, -1913753070 - 14275, seed.toInt()) + t.name + decryptString(1913753070 + 12491, 1913753070 - 3422, seed.toInt()))
            // CompletableFuture.complete returns false when the future was already completed, for
            // example by another attempt, so the Boolean shows whether this transport won.
            val transportInfo = connectFuture.complete(t)
            Logging.getLogger().debug { description + decryptString(1913753070 + 12492, 1913753070 + 8466, seed.toInt()) + t.name + decryptString(1913753070 + 12493, 1913753070 - 3388, seed.toInt()) + transportInfo }
            if (!transportInfo) {
                Logging.getLogger().warn(description + decryptString(1913753070 + 12494, 1913753070 + 25642, seed.toInt()) + t.name + decryptString(1913753070 + 12495, 1913753070 + 23553, seed.toInt()))
                // A transport that lost the race is shut down through its own lifetime before the
                // attempt is reported.
                t.lifetime.terminate()
                TransportStarter.notifyCreatorDone(counter, session, connectFuture, token, port, description, endpoint, lifetime)
                Logging.getLogger().debug { description + decryptString(1913753070 + 12489, 1913753070 + 2587, seed.toInt()) }
                return
            }
            Logging.getLogger().info(description + decryptString(1913753070 + 12496, -1913753070 - 14424, seed.toInt()) + t.name)
            Logging.getLogger().debug { description + decryptString(1913753070 + 12489, 1913753070 + 2587, seed.toInt()) }
        } catch (t: Throwable) {
            // Any throwable from the steps above, including coroutine cancellation, ends here and
            // is reported. The finally block still writes the closing log line if
            // notifyCreatorDone itself throws.
            try {
                Logging.getLogger().debug(description + decryptString(1913753070 + 12497, 1913753070 + 8280, seed.toInt()) + endpoint.name + decryptString(1913753070 + 12466, -1913753070 - 9956, seed.toInt()) + t.message, t)
                TransportStarter.notifyCreatorDone(counter, session, connectFuture, token, port, description, endpoint, lifetime)
            } finally {
                Logging.getLogger().debug { description + decryptString(1913753070 + 12489, 1913753070 + 2587, seed.toInt()) }
            }
        }
    }

    companion object {
        // Per-string offsets, selected by the first character of an encoded string.
        private val OFFSETS = intArrayOf(
            208, 110, 219, 185, 189, 92, 179, 2, 252, 68,
            71, 170, 33, 131, 87, 40, 116, 66, 235, 74,
            107, 78, 175, 101, 158, 119, 142, 8, 31, 197,
            127, 86, 63, 75, 238, 91, 98, 145, 143, 232,
            103, 196, 14, 95, 62, 141, 97, 32, 215, 29,
            112, 106, 171, 111, 113, 72, 16, 135, 3, 64,
            253, 250, 123, 227, 233, 96, 230, 184, 28, 30,
            25, 187, 193, 49, 26, 38, 204, 156, 67, 48,
            222, 241, 242, 52, 20, 104, 137, 162, 159, 89,
            46, 76, 120, 176, 132, 228, 88, 85, 100, 234,
            35, 22, 254, 58, 69, 18, 125, 220, 182, 211,
            154, 213, 109, 90, 45, 200, 188, 50, 114, 173,
            223, 99, 105, 194, 168, 15, 53, 224, 152, 54,
            245, 44, 174, 122, 24, 221, 202, 191, 23, 139,
            190, 247, 218, 43, 165, 128, 10, 195, 140, 80,
            246, 27, 255, 59, 102, 84, 117, 209, 216, 79,
            21, 129, 4, 65, 81, 164, 108, 240, 60, 134,
            9, 13, 169, 226, 51, 47, 7, 237, 70, 118,
            138, 6, 177, 201, 244, 186, 93, 181, 144, 133,
            34, 146, 130, 210, 167, 251, 56, 180, 206, 147,
            41, 73, 166, 19, 61, 183, 5, 157, 229, 236,
            151, 239, 55, 37, 148, 11, 77, 83, 121, 203,
            231, 243, 150, 149, 155, 126, 198, 163, 212, 1,
            192, 136, 249, 57, 36, 248, 0, 115, 153, 207,
            160, 172, 17, 199, 178, 124, 39, 94, 82, 205,
            161, 12, 42, 225, 217, 214
        )

        /**
         * Holds the 18 entries left after the first decoding layer in init; decryptString reads
         * them by slot.
         */
        private val encryptedStrings: Array<String?>
        /**
         * A lazily filled cache that uses the same slots as encryptedStrings, so each entry is
         * decoded at most once.
         */
        private val decryptedStrings: Array<String?>

        // Splits the two encoded blocks into length-prefixed chunks and removes their first encoding layer.
        init {
            // Chunks from both blocks share this one 18-slot array, filled in order by count.
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var length = data.length
            // Only the first chunk of a block has a fixed length; every later chunk's length is
            // read from the character just before it.
            var chunkLength = 21
            var index = -1
            var mask = 122
            var secondPart = false
            while (true) {
                index++
                val chars = data.substring(index, index + chunkLength).toCharArray()
                var j = 0
                do {
                    // A cycle of seven salts is XORed with the block's mask, so the character at
                    // position j uses salt j % 7.
                    val salt = when (j % 7) {
                        0 -> 43
                        1 -> 89
                        2 -> 75
                        3 -> 36
                        4 -> 1
                        5 -> 4
                        else -> 59
                    }
                    chars[j] = (chars[j].code xor (mask xor salt)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                // The character at index gives the next chunk's length, and the index++ at the top
                // of the loop skips past it.
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                // After the second block is consumed the loop stops; after the first block it
                // switches blocks instead.
                if (secondPart) {
                    break
                }
                // Switches to the second block, which starts with a 25-character chunk and uses
                // mask 93 in place of 122.
                data = ""
                length = data.length
                chunkLength = 25
                index = -1
                mask = 93
                secondPart = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(18)
        }

        // Decodes and caches the string selected by index and seed.
        private fun decryptString(index: Int, key: Int, seed: Int): String {
            // The slot is the low 16 bits of index XOR seed XOR a fixed constant; any result
            // outside 0..17 makes the array access throw.
            val slot = (index xor seed xor 0xffffed90.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the entry's first character picks one of the 256 table values as
                // the offset subtracted from both starting keys.
                val offset = OFFSETS[chars[0].code and 0xff]
                val mixed = key xor seed
                // The even-position key starts from the low byte of key XOR seed, minus the
                // offset, wrapped into 0..255; for a low byte of 10 and an offset of 208, 10 - 208
                // = -198, and -198 + 256 = 58.
                var even = (mixed and 0xff) - offset
                if (even < 0) {
                    even += 256
                }
                // The odd-position key is built the same way from the second byte of key XOR seed.
                var odd = ((mixed and 0xffff) ushr 8) - offset
                if (odd < 0) {
                    odd += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        // The key is rotated right by 3 bits within a byte, then XORed with the
                        // character just decoded, so each key depends on all earlier decoded
                        // characters at the same parity.
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // The decoded entry is cached, so later calls with the same slot return it without
                // using their key argument.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
