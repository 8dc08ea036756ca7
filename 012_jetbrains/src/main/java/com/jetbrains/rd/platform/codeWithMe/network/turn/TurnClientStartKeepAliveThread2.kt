/*
 * Runs a periodic keep-alive loop for a TurnClient that refreshes its active allocation and
 * channel bindings while a Lifetime is alive. Log texts come from a table: unpackStrings fills
 * encryptedStrings once when the file's properties initialize, and decodeString turns an entry
 * into text on first request and caches it in decodedStrings. startKeepAliveThread only reads
 * these tables through decodeString.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnError
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Only the low 32 bits are used: startKeepAliveThread truncates it with toInt() and passes it as
 * the key to every decodeString call.
 */
private const val STRING_KEY = 130494229878634L

// Per-position masks applied while unpacking the stored strings
private val CHUNK_MASKS = intArrayOf(3, 69, 74, 22, 12, 66, 4)

// Seed for the string decoder, chosen by the first character of a stored string
private val SEED_TABLE = intArrayOf(
    19, 124, 11, 240, 5, 104, 142, 100, 36, 212,
    226, 152, 130, 73, 16, 242, 83, 236, 74, 128,
    172, 133, 50, 106, 88, 209, 179, 202, 63, 131,
    90, 191, 32, 237, 200, 71, 92, 158, 146, 81,
    184, 39, 47, 232, 250, 119, 114, 51, 69, 31,
    213, 219, 148, 33, 255, 1, 140, 254, 171, 78,
    12, 122, 150, 2, 170, 173, 14, 38, 61, 49,
    18, 139, 230, 60, 115, 165, 155, 244, 116, 29,
    123, 241, 82, 37, 48, 163, 9, 6, 107, 86,
    210, 110, 26, 135, 194, 4, 252, 77, 218, 159,
    96, 132, 185, 41, 117, 156, 113, 197, 199, 182,
    149, 144, 27, 160, 161, 99, 205, 224, 87, 181,
    235, 246, 84, 118, 168, 138, 147, 174, 192, 76,
    75, 21, 143, 249, 25, 198, 15, 95, 54, 80,
    8, 153, 67, 151, 177, 22, 234, 34, 120, 3,
    203, 17, 220, 68, 206, 89, 162, 66, 10, 93,
    55, 101, 105, 245, 217, 136, 238, 186, 247, 207,
    176, 134, 91, 46, 121, 208, 225, 222, 214, 251,
    204, 109, 141, 111, 85, 62, 56, 166, 28, 227,
    97, 231, 98, 221, 102, 243, 216, 52, 43, 125,
    195, 58, 164, 7, 187, 129, 79, 94, 137, 53,
    175, 35, 42, 193, 223, 145, 253, 190, 215, 59,
    157, 211, 44, 23, 64, 239, 30, 201, 233, 72,
    103, 188, 127, 196, 70, 183, 180, 167, 169, 126,
    57, 45, 24, 228, 248, 112, 189, 13, 0, 154,
    20, 108, 40, 178, 65, 229
)

// Log messages are kept encoded and decoded on first use
private val encryptedStrings: Array<String?> = arrayOfNulls<String>(14).also { strings ->
    val unpacked = unpackStrings("", 56, 120, strings, 0)
    unpackStrings("", 61, 39, strings, unpacked)
}

/**
 * Holds the decoded form of each encryptedStrings entry at the same index, so each entry is
 * decoded at most once.
 */
private val decodedStrings: Array<String?> = arrayOfNulls(14)

// Splits length-prefixed chunks out of the packed text and unmasks each of them
private fun unpackStrings(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    var count = start
    var position = 0
    var chunkLength = firstLength
    if (packed.isEmpty()) return count // string table not shipped: entries stay empty
    // After the first chunk, whose length is firstLength, each chunk is preceded by one char whose
    // code gives that chunk's length.
    while (true) {
        val chars = packed.substring(position, position + chunkLength).toCharArray()
        var i = 0
        do {
            // Each char is xored with key combined with the mask for its index modulo 7, so index
            // 7 reuses the mask of index 0.
            chars[i] = (chars[i].code xor (key xor CHUNK_MASKS[i % 7])).toChar()
            i++
        } while (i < chars.size)
        target[count++] = String(chars).intern()
        position += chunkLength
        // The return value is the next free slot, which lets the second call in the
        // encryptedStrings initializer append after the first call's entries.
        if (position >= packed.length) return count
        chunkLength = packed[position].code
        position++
    }
}

private fun decodeString(id: Int, mask: Int, key: Int): String {
    // The slot is id xor key xor a fixed constant, cut to 16 bits; a slot outside the 14 entries
    // makes getOrNull return null, so the result is an empty string.
    val index = (id xor key xor 0x62bd) and 0xffff
    if (encryptedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
    if (decodedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first stored char, taken modulo 256, picks from SEED_TABLE the seed that both
        // running keys start from.
        val seed = SEED_TABLE[chars[0].code and 0xff]
        val combined = mask xor key
        // The low byte of mask xor key minus the seed, wrapped into 0..255: a low byte of 10 and a
        // seed of 30 give -20 + 256 = 236.
        var evenKey = (combined and 0xff) - seed
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((combined and 0xffff) ushr 8) - seed
        if (oddKey < 0) {
            oddKey += 256
        }
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // The key is rotated right by three bits within a byte and xored with the char
                // just decoded, so each even-position char depends on all earlier even-position
                // chars.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                // Odd positions keep their own key chain, started from the second byte of mask xor
                // key.
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
}

private fun TurnClient.startKeepAliveThread(lifetime: Lifetime, refreshDelay: Duration) {
    // Bound to lifetime on the Default dispatcher, so ending the lifetime cancels the coroutine
    // and a pending delay throws CancellationException.
    lifetime.launch(Dispatchers.Default) {
        val key = STRING_KEY.toInt()
        isKeepAliveThreadRunning.set(true)
        TurnClient.logger.info(decodeString(238547400 + 1039, 238547400 + 1022, key))
        try {
            while (lifetime.isAlive) {
                // Waiting comes first, so the first refresh happens one refreshDelay after start
                // and every skip via continue still waits a full period.
                delay(refreshDelay)
                if (TurnClient.logger.isDebugEnabled) TurnClient.logger.debug(decodeString(238547400 + 1038, 238547400 - 26824, key), null)
                // Read once into a local so the null check, lifetime check and refresh all use the
                // same allocation.
                val allocation = activeAllocationOrNull
                if (TurnClient.logger.isDebugEnabled) TurnClient.logger.debug(decodeString(238547400 + 1037, 238547400 - 19534, key) + allocation?.relayedAddress, null)
                if (allocation == null) {
                    TurnClient.logger.info(decodeString(238547400 + 1036, -238547400 - -28595, key))
                    continue
                }
                if (allocation.lifetime.isNotAlive) {
                    TurnClient.logger.info(decodeString(238547400 + 1035, -238547400 - -6779, key))
                    continue
                }

                try {
                    // The allocation is refreshed only when it reports the need; channel bindings
                    // are still checked in every iteration that reaches this point.
                    if (allocation.isRefreshRequired) {
                        refreshAllocation()
                    }
                    if (TurnClient.logger.isDebugEnabled) TurnClient.logger.debug(decodeString(238547400 + 1034, 238547400 - 20585, key), null)

                    socket.peersByChannel.values.forEach { channel ->
                        if (channel.isRefreshRequired) {
                            // Each channel due for refresh is bound again with its own channel
                            // number and peer, as a UDP transport address.
                            channelBind(channel.channelNumber, TransportAddress(channel.peerAddress, Transport.UDP))
                        }
                    }

                } catch (err: TurnError) {
                    // Failures inside one iteration are logged and the loop continues; TurnError
                    // is matched before the general Throwable.
                    TurnClient.logger.error(decodeString(238547400 + 1032, 238547400 - 7983, key) + err.message, err)
                } catch (t: Throwable) {
                    TurnClient.logger.error(decodeString(238547400 + 1047, -238547400 - -8764, key) + t.message, t)
                }
            }
            // Reached when the lifetime is found not alive at the top of the loop.
            TurnClient.logger.info(decodeString(238547400 + 1046, 238547400 - 17081, key))
        } catch (e: InterruptedException) {
            TurnClient.logger.info(decodeString(238547400 + 1045, 238547400 - 3041, key))
        } catch (c: CancellationException) {
            // Cancellation when the lifetime ends is logged at info level rather than as an error.
            TurnClient.logger.info(decodeString(238547400 + 1044, -238547400 - -654, key))
        } catch (t: Throwable) {
            TurnClient.logger.error(decodeString(238547400 + 1043, -238547400 - -25000, key) + t.message, t)
        }
    }
}
