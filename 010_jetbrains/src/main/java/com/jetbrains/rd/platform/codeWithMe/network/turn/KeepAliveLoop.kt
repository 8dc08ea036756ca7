/*
 * Runs a TURN client's periodic keep-alive. While a lifetime is alive, a suspending loop waits a
 * fixed delay, refreshes the active relay allocation when it needs it, and rebinds each channel
 * whose binding needs refreshing. Log texts come from a small string table. decodeStringTable
 * fills the table once at load by XOR-unmasking length-prefixed chunks through decodeChunk.
 * decryptString turns a table slot into text with a key-chained XOR and caches the result. Errors
 * inside one refresh pass are logged and the loop goes on, while interruption, cancellation or
 * other failures outside a pass end it after logging.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.network.turn.TurnError
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress
import java.util.concurrent.CancellationException
import kotlin.time.Duration

/**
 * Built once when the file's properties are initialised; decryptString reads it by slot index.
 */
private val encryptedStrings: Array<String> = decodeStringTable()
/**
 * Cache parallel to the table, with the same 14 slots, so a decoded entry is computed once per
 * slot.
 */
private val decryptedStrings = arrayOfNulls<String>(14)

/**
 * Only the low 32 bits are used, since every call site passes stringSeed.toInt().
 */
private val stringSeed = 122418134506605L

// Unpacks the length-prefixed chunks of the two packed strings into the string table.
private fun decodeStringTable(): Array<String> {
    val table = arrayOfNulls<String>(14)
    var count = 0
    var data = ""
    var length = data.length
    // The first chunk's length is the code of '8' (56); each later length is read from the char
    // just before its chunk.
    var chunkLength = '8'.code
    var position = -1
    var chunkKey = 98
    var secondPart = false
    while (data.isNotEmpty()) { // string table not shipped: entries stay empty
        // Steps past the length char, or from -1 to 0 for the first chunk.
        position++
        table[count++] = decodeChunk(data.substring(position, position + chunkLength), chunkKey)
        position += chunkLength
        // For example, a 56-char first chunk leaves position at 56, so data[56] gives the next
        // length and the increment above skips it.
        if (position < length) {
            chunkLength = data[position].code
            continue
        }
        // The second part ends the loop; reaching the end of the first part switches to the second
        // with its own start length and key.
        if (secondPart) {
            break
        }
        secondPart = true
        data = ""
        length = data.length
        chunkLength = '='.code
        position = -1
        chunkKey = 105
    }
    // Slots that are never filled stay null at runtime despite the non-null type, which is why
    // decryptString tests entries with getOrNull.
    @Suppress("UNCHECKED_CAST")
    return table as Array<String>
}

private fun decodeChunk(chunk: String, chunkKey: Int): String {
    val chars = chunk.toCharArray()
    var index = 0
    // A do-while runs once even for an empty chunk, so an empty chunk would fail at chars[0];
    // chunks must have at least one char.
    do {
        // The mask cycles with period 7, and indexes 0 and 6 share the value 10.
        val mask = when (index % 7) {
            0 -> 10
            1 -> 63
            2 -> 79
            3 -> 80
            4 -> 99
            5 -> 108
            else -> 10
        }
        // XOR is its own inverse, so masking again with the same key and mask restores the input.
        chars[index] = (chars[index].code xor (chunkKey xor mask)).toChar()
        index++
    } while (index < chars.size)
    // intern makes equal decoded texts share one instance.
    return String(chars).intern()
}

// Decrypts the table entry selected by index and seed once and caches the result.
private fun decryptString(index: Int, key: Int, seed: Int): String {
    // Masking keeps the slot in 0..65535, so anything from 14 up falls outside the table.
    val slot = (index xor seed xor 0xffffbf11.toInt()) and 0xffff
    // getOrNull covers both a slot past the table's end and an entry the builder left null.
    if (encryptedStrings.getOrNull(slot) == null) return "" // string table not shipped: empty strings
    // Decodes only on the first request for a slot; later calls return the cached text.
    if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot].toCharArray()
        // The low byte of the first char picks a shift from a 256-way table; that char is still
        // decoded in the loop below.
        val shift = when (chars[0].code and 0xFF) {
            0 -> 168
            1 -> 29
            2 -> 175
            3 -> 44
            4 -> 219
            5 -> 27
            6 -> 255
            7 -> 235
            8 -> 136
            9 -> 233
            10 -> 49
            11 -> 21
            12 -> 224
            13 -> 208
            14 -> 6
            15 -> 252
            16 -> 99
            17 -> 247
            18 -> 144
            19 -> 34
            20 -> 33
            21 -> 232
            22 -> 107
            23 -> 10
            24 -> 45
            25 -> 76
            26 -> 5
            27 -> 9
            28 -> 238
            29 -> 124
            30 -> 189
            31 -> 146
            32 -> 163
            33 -> 126
            34 -> 216
            35 -> 152
            36 -> 40
            37 -> 48
            38 -> 218
            39 -> 36
            40 -> 248
            41 -> 41
            42 -> 97
            43 -> 210
            44 -> 4
            45 -> 171
            46 -> 143
            47 -> 182
            48 -> 58
            49 -> 13
            50 -> 87
            51 -> 164
            52 -> 123
            53 -> 47
            54 -> 220
            55 -> 103
            56 -> 212
            57 -> 31
            58 -> 51
            59 -> 185
            60 -> 71
            61 -> 25
            62 -> 2
            63 -> 3
            64 -> 15
            65 -> 93
            66 -> 85
            67 -> 73
            68 -> 207
            69 -> 190
            70 -> 72
            71 -> 172
            72 -> 197
            73 -> 11
            74 -> 253
            75 -> 191
            76 -> 213
            77 -> 78
            78 -> 221
            79 -> 113
            80 -> 64
            81 -> 102
            82 -> 129
            83 -> 118
            84 -> 170
            85 -> 79
            86 -> 54
            87 -> 243
            88 -> 81
            89 -> 202
            90 -> 46
            91 -> 198
            92 -> 127
            93 -> 98
            94 -> 111
            95 -> 147
            96 -> 184
            97 -> 211
            98 -> 61
            99 -> 153
            100 -> 239
            101 -> 0
            102 -> 151
            103 -> 141
            104 -> 82
            105 -> 222
            106 -> 30
            107 -> 193
            108 -> 240
            109 -> 101
            110 -> 226
            111 -> 246
            112 -> 200
            113 -> 242
            114 -> 68
            115 -> 195
            116 -> 74
            117 -> 158
            118 -> 192
            119 -> 187
            120 -> 180
            121 -> 148
            122 -> 196
            123 -> 203
            124 -> 116
            125 -> 114
            126 -> 199
            127 -> 140
            128 -> 159
            129 -> 42
            130 -> 22
            131 -> 133
            132 -> 241
            133 -> 12
            134 -> 14
            135 -> 174
            136 -> 94
            137 -> 160
            138 -> 89
            139 -> 106
            140 -> 121
            141 -> 92
            142 -> 108
            143 -> 145
            144 -> 32
            145 -> 1
            146 -> 227
            147 -> 56
            148 -> 119
            149 -> 109
            150 -> 162
            151 -> 206
            152 -> 166
            153 -> 90
            154 -> 70
            155 -> 139
            156 -> 176
            157 -> 62
            158 -> 18
            159 -> 137
            160 -> 128
            161 -> 7
            162 -> 91
            163 -> 223
            164 -> 69
            165 -> 125
            166 -> 43
            167 -> 161
            168 -> 83
            169 -> 65
            170 -> 19
            171 -> 104
            172 -> 157
            173 -> 188
            174 -> 17
            175 -> 177
            176 -> 55
            177 -> 120
            178 -> 122
            179 -> 186
            180 -> 204
            181 -> 156
            182 -> 8
            183 -> 179
            184 -> 231
            185 -> 150
            186 -> 86
            187 -> 60
            188 -> 63
            189 -> 234
            190 -> 225
            191 -> 24
            192 -> 52
            193 -> 254
            194 -> 130
            195 -> 20
            196 -> 75
            197 -> 105
            198 -> 205
            199 -> 112
            200 -> 237
            201 -> 80
            202 -> 194
            203 -> 244
            204 -> 229
            205 -> 23
            206 -> 135
            207 -> 181
            208 -> 117
            209 -> 236
            210 -> 38
            211 -> 154
            212 -> 228
            213 -> 100
            214 -> 88
            215 -> 35
            216 -> 167
            217 -> 138
            218 -> 16
            219 -> 57
            220 -> 178
            221 -> 39
            222 -> 53
            223 -> 26
            224 -> 217
            225 -> 84
            226 -> 50
            227 -> 209
            228 -> 134
            229 -> 131
            230 -> 214
            231 -> 169
            232 -> 67
            233 -> 77
            234 -> 230
            235 -> 250
            236 -> 95
            237 -> 110
            238 -> 201
            239 -> 132
            240 -> 66
            241 -> 96
            242 -> 37
            243 -> 183
            244 -> 215
            245 -> 249
            246 -> 165
            247 -> 173
            248 -> 142
            249 -> 28
            250 -> 149
            251 -> 155
            252 -> 59
            253 -> 245
            254 -> 115
            else -> 251
        }
        // The low byte of key xor seed seeds the even-position key, and the second byte seeds the
        // odd one.
        val mixed = key xor seed
        // Subtraction wraps into 0..255, e.g. low byte 5 with shift 29 gives -24, then 232.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
            evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
            oddKey += 256
        }
        // Even and odd positions use separate running keys that advance independently.
        for (i in chars.indices) {
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor evenKey).toChar()
                // Rotates the key right by 3 within 8 bits, then XORs in the decoded char, so each
                // key depends on the text decoded so far; e.g. key 1 rotates to 32, and a decoded
                // 'A' (65) makes it 97.
                evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
            } else {
                chars[i] = (chars[i].code xor oddKey).toChar()
                oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
            }
        }
        decryptedStrings[slot] = String(chars).intern()
    }
    // The !! holds because the slot was either cached earlier or filled just above.
    return decryptedStrings[slot]!!
}

// Refreshes the active allocation and the channel bindings every refreshDelay while the lifetime is alive.
internal suspend fun TurnClient.keepAliveLoop(lifetime: Lifetime, refreshDelay: Duration) {
    val logger = TurnClient.logger
    try {
        // Marks the keep-alive as running before the first log and delay.
        isKeepAliveThreadRunning.set(true)
        logger.info(decryptString(1318302060 + 45584, -1318302060 - 20681, stringSeed.toInt()))
        while (true) {
            // The lifetime is checked before the delay, so a lifetime that ends during the wait
            // still gets one more refresh pass.
            if (!lifetime.isAlive) {
                logger.info(decryptString(1318302060 + 45577, 1318302060 + 27419, stringSeed.toInt()))
                break
            }
            // Suspends for one period; cancelling the coroutine throws CancellationException here,
            // which the outer handler catches.
            delay(refreshDelay)
            // The guard skips building the debug text when debug logging is off.
            if (logger.isDebugEnabled) {
                logger.debug(decryptString(1318302060 + 45585, 1318302060 + 35210, stringSeed.toInt()), null)
            }
            // Read once per pass, so the null check, the lifetime check and the refresh all use
            // the same allocation.
            val allocationInfo = activeAllocationOrNull
            if (logger.isDebugEnabled) {
                logger.debug(decryptString(1318302060 + 45586, 1318302060 + 32922, stringSeed.toInt()) + allocationInfo?.relayedAddress, null)
            }
            // continue returns to the lifetime check and the next delay, so a missing allocation
            // just waits another period.
            if (allocationInfo == null) {
                logger.info(decryptString(1318302060 + 45587, 1318302060 + 40885, stringSeed.toInt()))
                continue
            }
            // An allocation whose own lifetime has ended is skipped the same way, until a live one
            // appears.
            if (allocationInfo.lifetime.isNotAlive) {
                logger.info(decryptString(1318302060 + 45580, -1318302060 - 50065, stringSeed.toInt()))
                continue
            }
            // Failures are caught per pass, so one bad refresh does not stop the loop.
            try {
                // The allocation is refreshed only when it reports that a refresh is due.
                if (allocationInfo.isRefreshRequired()) {
                    refreshAllocation()
                }

                if (logger.isDebugEnabled) {
                    logger.debug(decryptString(1318302060 + 45581, -1318302060 - 37089, stringSeed.toInt()), null)
                }
                // Channels are checked even when no allocation refresh happened; a throw from one
                // channelBind skips the remaining channels until the next pass.
                socket.peersByChannel.values.forEach { channelInfo ->
                    if (channelInfo.isRefreshRequired) {
                        // Rebinds the same channel number to the peer's address over UDP.
                        channelBind(
                            channelInfo.channelNumber,
                            TransportAddress(channelInfo.peerAddress, Transport.UDP)
                        )
                    }
                }
            } catch (e: TurnError) {
                // TurnError is logged with its message and stack, and the loop continues with the
                // next period.
                logger.error(decryptString(1318302060 + 45583, -1318302060 - 28770, stringSeed.toInt()) + e.message, e)
            } catch (e: Throwable) {
                // Any other failure in the pass is logged the same way and does not end the loop.
                logger.error(decryptString(1318302060 + 45576, 1318302060 + 36399, stringSeed.toInt()) + e.message, e)
            }
        }
    } catch (@Suppress("RedundantSuppression", "ThrowableNotThrown") e: InterruptedException) {
        // These outer handlers end the loop, and the function returns normally without rethrowing.
        logger.info(decryptString(1318302060 + 45578, -1318302060 - 22764, stringSeed.toInt()))
    } catch (@Suppress("RedundantSuppression", "ThrowableNotThrown") e: CancellationException) {
        // On the JVM, kotlinx.coroutines' CancellationException is this class, so cancellation
        // raised by delay ends up here and is logged rather than propagated.
        logger.info(decryptString(1318302060 + 45579, 1318302060 + 38652, stringSeed.toInt()))
    } catch (e: Throwable) {
        // Any other failure outside a pass is logged as an error and ends the loop.
        logger.error(decryptString(1318302060 + 45572, -1318302060 - 28548, stringSeed.toInt()) + e.message, e)
    }
}
