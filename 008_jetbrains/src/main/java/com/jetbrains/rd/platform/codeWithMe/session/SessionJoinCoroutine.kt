/*
 * Runs one connection attempt against a single endpoint inside a lifetime nested under the given
 * one, and reports the outcome through a shared future and TransportCreatorRegistryImpl. run
 * connects, tags and binds the transport, probes it, then tries to complete connectionFuture.
 * Every early exit (null connection, failed probe, future already completed, thrown exception)
 * calls notifyCreatorDone with the same eight arguments, while success returns without it. Log
 * text is sessionName joined to strings from decryptString, which decodes entries from a table the
 * companion's init fills once and caches them by index.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything one attempt needs; counter, registry, connectionFuture and key are never read
 * here, only passed unchanged to notifyCreatorDone together with attempt, sessionName, endpoint
 * and the child lifetime.
 */
private class SessionJoinCoroutine(
    private val lifetime: LifetimeDefinition,
    private val endpoint: Endpoint,
    private val sessionName: String,
    private val attempt: Int,
    private val registry: TransportCreatorRegistryImpl,
    private val connectionFuture: CompletableFuture<TransportInfo>,
    private val counter: AtomicInteger,
    private val key: String
) {
    /**
     * Steps run in a fixed order: connect, setAttempt, bindTransportOf, probeTransportOf, then
     * complete the future, and each stage can end the attempt before the next.
     */
    suspend fun run(scope: CoroutineScope) {
        // Long.toInt keeps only the low 32 bits; this one seed is XORed into both the id and the
        // mask of every decryptString call in run.
        val seed = 18767362182974L.toInt()
        // The isDebugEnabled guard means decryptString is not called while debug is off, so that
        // cache entry stays unfilled until some enabled call needs it.
        Logs.logger().let { logger -> if (logger.isDebugEnabled) logger.debug(sessionName + decryptString(1644928500 - 14617, 1644928500 - 39468, seed)) }
        // Both connect and notifyCreatorDone get this nested lifetime rather than the parent, so
        // whatever they attach to it is tied to this single attempt.
        val childLifetime = lifetime.createNested()
        // an endpoint that created nothing closes with its own debug line instead of the usual one
        var nothingCreated = false
        try {
            Logs.logger().let { logger -> if (logger.isDebugEnabled) logger.debug(sessionName + decryptString(1644928500 - 14618, -1644928500 + 9150, seed) + endpoint.name) }
            val connection = endpoint.connect(childLifetime)
            // The safe call lets a null connection be logged as the text null before the null
            // check below handles it.
            Logs.logger().info(sessionName + decryptString(1644928500 - 14619, -1644928500 + 11265, seed) + connection?.name)
            if (connection == null) {
                Logs.logger().let { logger -> if (logger.isDebugEnabled) logger.debug(sessionName + decryptString(1644928500 - 14620, -1644928500 + 9449, seed)) }
                TransportCreatorRegistryImpl.notifyCreatorDone(counter, registry, connectionFuture, key, attempt, sessionName, endpoint, childLifetime)
                nothingCreated = true
                return
            }
            // The connection is tagged with this attempt's number before the registry binds and
            // probes it.
            connection.setAttempt(attempt)
            TransportCreatorRegistryImpl.bindTransportOf(registry, sessionName, connection)
            // A failed probe reports the creator as done and returns; the future is left as it was
            // for other attempts to complete.
            if (!TransportCreatorRegistryImpl.probeTransportOf(registry, sessionName, connection)) {
                Logs.logger().info(sessionName + decryptString(1644928500 - 14614, 1644928500 - 30145, seed) + connection.name + decryptString(1644928500 - 14615, -1644928500 + 30679, seed))
                TransportCreatorRegistryImpl.notifyCreatorDone(counter, registry, connectionFuture, key, attempt, sessionName, endpoint, childLifetime)
                return
            }
            Logs.logger().info(sessionName + decryptString(1644928500 - 14625, -1644928500 + 38972, seed) + connection.name + decryptString(1644928500 - 14626, 1644928500 - 35022, seed))
            // CompletableFuture.complete returns true only for the first completion, so with
            // several attempts racing at most one of them gets true.
            val completed = connectionFuture.complete(connection)
            Logs.logger().let { logger -> if (logger.isDebugEnabled) logger.debug(sessionName + decryptString(1644928500 - 14627, 1644928500 - 35177, seed) + connection.name + decryptString(1644928500 - 14628, 1644928500 - 18898, seed) + completed) }
            // This attempt lost the race: its connection's creator handle is closed before the
            // creator is reported done.
            if (!completed) {
                Logs.logger().warn(sessionName + decryptString(1644928500 - 14621, 1644928500 - 8960, seed) + connection.name + decryptString(1644928500 - 14622, 1644928500 - 36523, seed))
                connection.creatorHandle().close()
                TransportCreatorRegistryImpl.notifyCreatorDone(counter, registry, connectionFuture, key, attempt, sessionName, endpoint, childLifetime)
                return
            }
            // On success notifyCreatorDone is not called; the completed future now holds this
            // connection.
            Logs.logger().info(sessionName + decryptString(1644928500 - 14623, 1644928500 - 38719, seed) + connection.name)
        } catch (throwable: Throwable) {
            // Catching Throwable also catches a CancellationException thrown by a suspending
            // connect, which is then logged and reported like any other failure; this call has no
            // isDebugEnabled guard, so the message and decoding happen even when debug is off.
            Logs.logger().debug(sessionName + decryptString(1644928500 - 14624, -1644928500 + 39289, seed) + endpoint.name + decryptString(1644928500 - 14633, 1644928500 - 27963, seed) + throwable.message, throwable)
            TransportCreatorRegistryImpl.notifyCreatorDone(counter, registry, connectionFuture, key, attempt, sessionName, endpoint, childLifetime)
        } finally {
            // Runs after every path, including the early returns and the catch, and picks one of
            // two closing debug lines by nothingCreated.
            Logs.logger().let { logger ->
                if (logger.isDebugEnabled) {
                    if (nothingCreated) {
                        logger.debug(sessionName + decryptString(1644928500 - 14613, 1644928500 - 20847, seed))
                    } else {
                        logger.debug(sessionName + decryptString(1644928500 - 14616, 1644928500 - 24778, seed))
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Cache of decoded strings by index, sized like encodedStrings; a null slot means that
         * entry has not been decoded yet.
         */
        private val decodedStrings: Array<String?> = arrayOfNulls(18)

        /**
         * The index is the low 16 bits of id xor seed xor 43493 and must land in 0..17, or the
         * array access throws; an entry is decoded only on first use.
         */
        private fun decryptString(id: Int, mask: Int, seed: Int): String {
            val index: Int = 65535 and (id xor seed xor 43493)
            if (decodedStrings[index] == null) {
                val charArray: CharArray = encodedStrings[index]!!.toCharArray()
                // The low byte of the first encoded character selects an offset from decodeTable,
                // and that offset is subtracted from both keys.
                val offset: Int = decodeTable(255 and charArray[0].code)
                // Kotlin's infix and binds looser than minus, so this is 255 and ((mask xor seed)
                // - offset); for example 0x1234 with offset 0x40 gives 0x11F4, masked to 0xF4.
                var evenKey = 255 and (mask xor seed) - offset
                // Takes bits 8 to 15 of mask xor seed, then subtracts offset and masks; with
                // 0x1234 and offset 0x40, 0x12 - 0x40 is negative and masks to 0xD2.
                var oddKey = 255 and (65535 and (mask xor seed) ushr 8) - offset
                for (position in charArray.indices) {
                    val c = charArray[position]
                    // Even and odd positions are decoded with separate keys.
                    charArray[position] = if (position % 2 == 0) {
                        (c.code xor evenKey).toChar()
                    } else {
                        (c.code xor oddKey).toChar()
                    }
                    // Each key is updated from the character just decoded, so decoding has to run
                    // left to right; the shl 5 or ushr 3 pair, masked to a byte, rotates the key
                    // left by five bits, e.g. 0x81 becomes 0x30, before the XOR.
                    if (position % 2 == 0) {
                        evenKey = 255 and (evenKey shl 5 or (evenKey ushr 3) xor charArray[position].code)
                    } else {
                        oddKey = 255 and (oddKey shl 5 or (oddKey ushr 3) xor charArray[position].code)
                    }
                }
                // Interning means repeated calls for one index return the identical String
                // instance.
                decodedStrings[index] = String(charArray).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Companion initializers and init blocks run in source order, so this declaration must
         * stay above the init block that fills it, or init would write into a field that is not
         * yet initialized.
         */
        private val encodedStrings: Array<String?> = arrayOfNulls(18)

        init {
            // Chunks collect here in order of appearance and are copied into encodedStrings at the
            // end.
            val strArr: Array<String?> = arrayOfNulls(18)
            var count = 0
            var encodedString = ""
            var encodedLength: Int = encodedString.length
            // The first chunk of each pass has a fixed length, 21 here and 25 in the second pass.
            var chunkLength = 21
            // Starting at -1 with an increment at the top of the loop skips each length prefix:
            // the first chunk covers 0 until 21, the character at 21 gives the next length n, and
            // the next chunk covers 22 until 22 + n.
            var startIndex = -1
            var salt = 50
            var lastPart = false
            while (true) {
                startIndex++
                val charArray: CharArray =
                    encodedString.substring(startIndex, startIndex + chunkLength).toCharArray()
                var position = 0
                do {
                    // A seven-value key cycle repeats along each chunk and is combined with the
                    // pass's salt.
                    val keyByte: Int = when (position % 7) {
                        0 -> 55
                        1 -> 50
                        2 -> 127
                        3 -> 37
                        4 -> 53
                        5 -> 54
                        else -> 120
                    }
                    // XOR with salt xor keyByte is its own inverse, so each character is restored
                    // in place.
                    charArray[position] = (charArray[position].code xor (salt xor keyByte)).toChar()
                    position++
                } while (position < charArray.size)
                // count runs across both passes and must not pass 18, the size of strArr.
                strArr[count++] = String(charArray).intern()
                startIndex += chunkLength
                if (startIndex < encodedLength) {
                    // every further chunk is prefixed with its length
                    chunkLength = encodedString[startIndex].code
                    continue
                }
                // When the first pass runs out of input, the second source is loaded with its own
                // first-chunk length and salt; when the second runs out, the loop ends.
                if (lastPart) {
                    break
                }
                lastPart = true
                encodedString = ""
                encodedLength = encodedString.length
                chunkLength = 25
                startIndex = -1
                salt = 79
            }
            // Copies slot by slot over the 18 indices, so any slot not reached stays null.
            encodedStrings.indices.forEach { strIndex ->
                encodedStrings[strIndex] = strArr[strIndex]
            }
        }

        /**
         * Gives the offset for decryptString; its argument is masked to 0..255 at the call site,
         * so the else branch covers only 255.
         */
        private fun decodeTable(id: Int): Int = when (id) {
            0 -> 254
            1 -> 111
            2 -> 109
            3 -> 116
            4 -> 158
            5 -> 64
            6 -> 135
            7 -> 253
            8 -> 86
            9 -> 73
            10 -> 245
            11 -> 15
            12 -> 187
            13 -> 154
            14 -> 128
            15 -> 9
            16 -> 194
            17 -> 72
            18 -> 119
            19 -> 215
            20 -> 160
            21 -> 19
            22 -> 36
            23 -> 152
            24 -> 170
            25 -> 132
            26 -> 83
            27 -> 122
            28 -> 52
            29 -> 143
            30 -> 53
            31 -> 84
            32 -> 55
            33 -> 201
            34 -> 16
            35 -> 153
            36 -> 82
            37 -> 74
            38 -> 217
            39 -> 78
            40 -> 165
            41 -> 228
            42 -> 95
            43 -> 168
            44 -> 237
            45 -> 242
            46 -> 23
            47 -> 106
            48 -> 156
            49 -> 131
            50 -> 210
            51 -> 12
            52 -> 179
            53 -> 235
            54 -> 92
            55 -> 57
            56 -> 81
            57 -> 227
            58 -> 18
            59 -> 65
            60 -> 67
            61 -> 224
            62 -> 13
            63 -> 98
            64 -> 240
            65 -> 79
            66 -> 96
            67 -> 123
            68 -> 181
            69 -> 39
            70 -> 238
            71 -> 251
            72 -> 38
            73 -> 71
            74 -> 161
            75 -> 169
            76 -> 230
            77 -> 20
            78 -> 42
            79 -> 93
            80 -> 147
            81 -> 63
            82 -> 134
            83 -> 221
            84 -> 4
            85 -> 1
            86 -> 182
            87 -> 107
            88 -> 28
            89 -> 56
            90 -> 178
            91 -> 77
            92 -> 61
            93 -> 157
            94 -> 200
            95 -> 216
            96 -> 103
            97 -> 47
            98 -> 21
            99 -> 209
            100 -> 11
            101 -> 244
            102 -> 127
            103 -> 175
            104 -> 246
            105 -> 44
            106 -> 233
            107 -> 155
            108 -> 17
            109 -> 214
            110 -> 199
            111 -> 7
            112 -> 192
            113 -> 142
            114 -> 35
            115 -> 46
            116 -> 186
            117 -> 68
            118 -> 118
            119 -> 69
            120 -> 120
            121 -> 205
            122 -> 229
            123 -> 197
            124 -> 130
            125 -> 139
            126 -> 185
            127 -> 104
            128 -> 50
            129 -> 150
            130 -> 159
            131 -> 22
            132 -> 162
            133 -> 193
            134 -> 3
            135 -> 14
            136 -> 255
            137 -> 133
            138 -> 196
            139 -> 31
            140 -> 105
            141 -> 212
            142 -> 97
            143 -> 189
            144 -> 99
            145 -> 49
            146 -> 58
            147 -> 29
            148 -> 232
            149 -> 37
            150 -> 87
            151 -> 114
            152 -> 211
            153 -> 243
            154 -> 146
            155 -> 85
            156 -> 66
            157 -> 148
            158 -> 222
            159 -> 113
            160 -> 45
            161 -> 2
            162 -> 32
            163 -> 94
            164 -> 249
            165 -> 0
            166 -> 149
            167 -> 124
            168 -> 223
            169 -> 138
            170 -> 204
            171 -> 76
            172 -> 88
            173 -> 226
            174 -> 70
            175 -> 151
            176 -> 252
            177 -> 166
            178 -> 225
            179 -> 248
            180 -> 171
            181 -> 54
            182 -> 164
            183 -> 136
            184 -> 141
            185 -> 177
            186 -> 60
            187 -> 10
            188 -> 112
            189 -> 30
            190 -> 108
            191 -> 117
            192 -> 195
            193 -> 51
            194 -> 191
            195 -> 100
            196 -> 183
            197 -> 250
            198 -> 62
            199 -> 137
            200 -> 218
            201 -> 59
            202 -> 180
            203 -> 6
            204 -> 188
            205 -> 33
            206 -> 80
            207 -> 190
            208 -> 126
            209 -> 26
            210 -> 239
            211 -> 129
            212 -> 140
            213 -> 24
            214 -> 208
            215 -> 90
            216 -> 91
            217 -> 75
            218 -> 43
            219 -> 202
            220 -> 172
            221 -> 25
            222 -> 247
            223 -> 101
            224 -> 231
            225 -> 184
            226 -> 5
            227 -> 206
            228 -> 121
            229 -> 102
            230 -> 213
            231 -> 167
            232 -> 176
            233 -> 198
            234 -> 8
            235 -> 219
            236 -> 40
            237 -> 41
            238 -> 241
            239 -> 110
            240 -> 220
            241 -> 145
            242 -> 48
            243 -> 34
            244 -> 207
            245 -> 203
            246 -> 163
            247 -> 125
            248 -> 144
            249 -> 115
            250 -> 89
            251 -> 174
            252 -> 173
            253 -> 27
            254 -> 236
            else -> 234
        }
    }
}
