/*
 * Runs one connection attempt through a connector and, when it yields a transport session that the
 * registry reports ready, hands that session to a CompletableFuture passed in from outside. Every
 * exit that does not deliver a session reports to ProtocolCreatorRegistry.onCreatorFinished with
 * the same counter, registry, future, tag, index, prefix and connector. The future is shared with
 * the caller, so it may already be complete when this attempt finishes; in that case the new
 * session's lifetime is terminated rather than leaked. Log texts come from the companion's str,
 * which turns a table of strings built once in the companion init into cached text on first use.
 */
package com.jetbrains.rd.platform.codeWithMe.lifecycle

import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

/**
 * One instance drives a single attempt; index is stamped onto the session it creates, and counter,
 * creatorRegistry, resultFuture and tag are only forwarded to the registry's static helpers or
 * completed, never read here.
 */
internal class ConnectionStarter(
  private val connector: Connector,
  private val lifetimeDefinition: LifetimeDefinition,
  private val logPrefix: String,
  private val index: Int,
  private val creatorRegistry: ProtocolCreatorRegistry,
  private val resultFuture: CompletableFuture<ProtocolRequest>,
  private val counter: AtomicInteger,
  private val tag: String,
) {
    /**
     * Must be called from a coroutine; the try/catch/finally shape means the finally log runs on
     * every exit, including the early returns inside try and the catch path.
     */
    @Suppress("ConvertTryFinallyToUseCall")
    suspend fun run() {
        // Takes the low 32 bits of the long literal; the same key goes into every str call below
        // and feeds both the table slot and the decoding keys.
        val stringKey = 60753472516944L.toInt()

        // Guarded so the message is neither decoded nor concatenated when debug logging is off.
        if (logger.isDebugEnabled) {
            // Each str call gets an id and a seed written as constant arithmetic; the id picks the
            // table slot and the seed, mixed with stringKey, starts the character keys.
            logger.debug(logPrefix + str(-1160100570 - -1744, 1160100570 + 4797, stringKey), null)
        }

        // the path without a session logs its own closing message instead of the common one
        var sessionMissing = false
        try {
            if (logger.isDebugEnabled) {
                logger.debug(logPrefix + str(-1160100570 - -1745, 1160100570 + 3914, stringKey) + connector.name, null)
            }

            // The connector receives this starter's lifetime definition and may return null, which
            // is handled as its own outcome below rather than as an error.
            val session = connector.createTransport(lifetimeDefinition)
            // Logged before the null check with a safe call, so a missing session is logged as the
            // text null instead of throwing.
            logger.info(logPrefix + str(-1160100570 - -1742, -1160100570 - -321, stringKey) + session?.name)

            // No session: report the finish, then set the flag so the finally block logs its
            // alternate closing message.
            if (session == null) {
                if (logger.isDebugEnabled) {
                    logger.debug(logPrefix + str(-1160100570 - -1743, -1160100570 - -6105, stringKey), null)
                }

                ProtocolCreatorRegistry.onCreatorFinished(counter, creatorRegistry, resultFuture, tag, index, logPrefix, connector)

                sessionMissing = true
                return
            }

            // The index is written before the registry sees the session, so both registry calls
            // below observe it.
            session.index = index
            ProtocolCreatorRegistry.releaseTransportAsync(creatorRegistry, logPrefix, session)

            // Only a ready session may complete the future; a session that is not ready is
            // reported as finished and, unlike the lost-race path further down, its lifetime is
            // not terminated here.
            val sessionReady = ProtocolCreatorRegistry.isTransportReadyAsync(creatorRegistry, logPrefix, session)
            if (!sessionReady) {
                logger.info(logPrefix + str(-1160100570 - -1741, -1160100570 - 12168, stringKey) + session.name
                        + str(-1160100570 - -1738, -1160100570 - -6143, stringKey))

                ProtocolCreatorRegistry.onCreatorFinished(counter, creatorRegistry, resultFuture, tag, index, logPrefix, connector)

                return
            }

            logger.info(logPrefix + str(-1160100570 - -1752, -1160100570 - -9232, stringKey) + session.name
                    + str(-1160100570 - -1753, 1160100570 + 16091, stringKey))
            // complete returns true only if this call moved the future from incomplete to
            // complete; if anything completed or cancelled it first, the value is not replaced and
            // false comes back.
            val completed = resultFuture.complete(session)

            if (logger.isDebugEnabled) {
                logger.debug(logPrefix + str(-1160100570 - -1750, -1160100570 - 14235, stringKey) + session.name
                        + str(-1160100570 - -1751, 1160100570 + 8662, stringKey) + completed, null)
            }

            // Losing the race: this session is surplus, so its lifetime is terminated before
            // reporting the finish, keeping a created transport from outliving the attempt.
            if (!completed) {
                logger.warn(logPrefix + str(-1160100570 - -1748, -1160100570 - -9626, stringKey) + session.name
                        + str(-1160100570 - -1749, -1160100570 - 16938, stringKey))

                session.lifetimeDefinition.terminate()

                ProtocolCreatorRegistry.onCreatorFinished(counter, creatorRegistry, resultFuture, tag, index, logPrefix, connector)

                return
            }

            // Success is the only path that never calls onCreatorFinished.
            logger.info(logPrefix + str(-1160100570 - -1746, -1160100570 - -13185, stringKey) + session.name)
        }
        catch (t: Throwable) {
            // Logged at debug without an isDebugEnabled guard, so the message is decoded even when
            // debug is off; the throwable is passed along for its stack trace.
            logger.debug(logPrefix + str(-1160100570 - -1747, 1160100570 + 2722, stringKey) + connector.name
                    + str(-1160100570 - -1728, -1160100570 - -4951, stringKey) + t.message, t)

            // Catches any Throwable from connector, registry, future or logging calls and still
            // reports the finish, so the caller is told in either case.
            ProtocolCreatorRegistry.onCreatorFinished(counter, creatorRegistry, resultFuture, tag, index, logPrefix, connector)
        }
        finally {
            if (logger.isDebugEnabled) {
                // sessionMissing is true only on the null-session return; the ready-failure,
                // lost-race, success and exception paths all log the common message.
                if (sessionMissing) {
                    logger.debug(logPrefix + str(-1160100570 - -1740, 1160100570 + 1507, stringKey), null)
                }
                else {
                    logger.debug(logPrefix + str(-1160100570 - -1739, -1160100570 - 11594, stringKey), null)
                }
            }
        }
    }

    private companion object {
        /**
         * Holds the 18 strings after the init pass; str reads a slot and turns it into log text.
         */
        private val encoded: Array<String?>
        /**
         * Lazily filled cache with the same 18 slots; a null slot means that index has not been
         * decoded yet.
         */
        private val decoded: Array<String?>

        init {
            // count is the next slot to fill; each chunk read from a data block fills exactly one
            // slot.
            val strings = arrayOfNulls<String>(18)
            var count = 0
            var data = ""
            var dataLength = "".length
            // Starts at -1 because the loop increments position before reading, so the first chunk
            // begins at offset 0.
            var chunkLength = 24
            var position = -1
            var xorKey = 18
            var secondPart = false
            // Two data blocks are walked in turn; the loop leaves only after the second block runs
            // out.
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // The mask repeats every 7 characters of a chunk, counted from the chunk
                    // start, not from the block start.
                    val mask = when (j % 7) {
                        0 -> 69
                        1 -> 45
                        2 -> 31
                        3 -> 60
                        4 -> 62
                        5 -> 96
                        else -> 90
                    }
                    // Each char is XORed with xorKey XOR mask; for example, j = 8 gives j % 7 = 1,
                    // mask 45, and with xorKey 18 the char is XORed with 18 xor 45 = 63.
                    chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                // Moves past the chunk; the char there holds the next chunk's length, and the
                // increment at the loop top then skips that length char, e.g. a first chunk at
                // 0..23 puts the length char at 24 and the next chunk at 25.
                position += chunkLength
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                if (secondPart) {
                    break
                }
                // Switches to the second block with its own starting chunk length and key;
                // secondPart makes the next exhaustion end the loop.
                data = ""
                dataLength = "".length
                chunkLength = 25
                position = -1
                xorKey = 65
                secondPart = true
            }
            encoded = strings
            // Starts empty so each string costs work only the first time str asks for it.
            decoded = arrayOfNulls(18)
        }

        // Decodes an encrypted string constant and caches the result
        private fun str(id: Int, seed: Int, key: Int): String {
            // Only the low 16 bits survive, and the result has to fall in 0..17 or the array
            // access throws.
            val index = (id xor key xor 0xffffb8a6.toInt()) and 0xffff
            if (decoded[index] == null) {
                // Fails with a NullPointerException if the slot was never filled by the init pass.
                val chars = encoded[index]!!.toCharArray()
                // The low byte of the first stored char selects one fixed shift, which is
                // subtracted from both starting keys below.
                val shift = when (chars[0].code and 0xff) {
                    0 -> 77
                    1 -> 95
                    2 -> 166
                    3 -> 64
                    4 -> 136
                    5 -> 254
                    6 -> 249
                    7 -> 33
                    8 -> 143
                    9 -> 215
                    10 -> 141
                    11 -> 158
                    12 -> 244
                    13 -> 97
                    14 -> 180
                    15 -> 198
                    16 -> 220
                    17 -> 39
                    18 -> 200
                    19 -> 236
                    20 -> 167
                    21 -> 222
                    22 -> 46
                    23 -> 209
                    24 -> 147
                    25 -> 73
                    26 -> 229
                    27 -> 243
                    28 -> 84
                    29 -> 5
                    30 -> 65
                    31 -> 205
                    32 -> 108
                    33 -> 169
                    34 -> 241
                    35 -> 204
                    36 -> 162
                    37 -> 6
                    38 -> 172
                    39 -> 214
                    40 -> 231
                    41 -> 89
                    42 -> 124
                    43 -> 48
                    44 -> 99
                    45 -> 96
                    46 -> 223
                    47 -> 25
                    48 -> 24
                    49 -> 183
                    50 -> 17
                    51 -> 83
                    52 -> 192
                    53 -> 50
                    54 -> 105
                    55 -> 144
                    56 -> 80
                    57 -> 20
                    58 -> 93
                    59 -> 211
                    60 -> 117
                    61 -> 153
                    62 -> 217
                    63 -> 57
                    64 -> 74
                    65 -> 155
                    66 -> 194
                    67 -> 168
                    68 -> 110
                    69 -> 69
                    70 -> 90
                    71 -> 197
                    72 -> 78
                    73 -> 226
                    74 -> 18
                    75 -> 159
                    76 -> 191
                    77 -> 138
                    78 -> 37
                    79 -> 150
                    80 -> 52
                    81 -> 201
                    82 -> 58
                    83 -> 242
                    84 -> 118
                    85 -> 67
                    86 -> 157
                    87 -> 51
                    88 -> 132
                    89 -> 54
                    90 -> 61
                    91 -> 40
                    92 -> 87
                    93 -> 29
                    94 -> 15
                    95 -> 35
                    96 -> 3
                    97 -> 75
                    98 -> 196
                    99 -> 27
                    100 -> 176
                    101 -> 116
                    102 -> 92
                    103 -> 206
                    104 -> 62
                    105 -> 45
                    106 -> 59
                    107 -> 41
                    108 -> 193
                    109 -> 72
                    110 -> 9
                    111 -> 171
                    112 -> 137
                    113 -> 230
                    114 -> 2
                    115 -> 233
                    116 -> 239
                    117 -> 232
                    118 -> 225
                    119 -> 190
                    120 -> 107
                    121 -> 184
                    122 -> 106
                    123 -> 164
                    124 -> 163
                    125 -> 10
                    126 -> 203
                    127 -> 8
                    128 -> 34
                    129 -> 187
                    130 -> 199
                    131 -> 213
                    132 -> 109
                    133 -> 63
                    134 -> 126
                    135 -> 102
                    136 -> 151
                    137 -> 208
                    138 -> 227
                    139 -> 129
                    140 -> 100
                    141 -> 123
                    142 -> 221
                    143 -> 165
                    144 -> 103
                    145 -> 170
                    146 -> 88
                    147 -> 42
                    148 -> 146
                    149 -> 156
                    150 -> 174
                    151 -> 152
                    152 -> 32
                    153 -> 30
                    154 -> 111
                    155 -> 43
                    156 -> 121
                    157 -> 139
                    158 -> 252
                    159 -> 26
                    160 -> 247
                    161 -> 36
                    162 -> 202
                    163 -> 94
                    164 -> 237
                    165 -> 177
                    166 -> 253
                    167 -> 31
                    168 -> 120
                    169 -> 210
                    170 -> 13
                    171 -> 47
                    172 -> 161
                    173 -> 212
                    174 -> 119
                    175 -> 104
                    176 -> 250
                    177 -> 91
                    178 -> 66
                    179 -> 181
                    180 -> 1
                    181 -> 79
                    182 -> 56
                    183 -> 113
                    184 -> 4
                    185 -> 219
                    186 -> 218
                    187 -> 154
                    188 -> 68
                    189 -> 140
                    190 -> 148
                    191 -> 70
                    192 -> 186
                    193 -> 248
                    194 -> 71
                    195 -> 127
                    196 -> 81
                    197 -> 112
                    198 -> 28
                    199 -> 14
                    200 -> 22
                    201 -> 135
                    202 -> 188
                    203 -> 189
                    204 -> 160
                    205 -> 142
                    206 -> 246
                    207 -> 178
                    208 -> 179
                    209 -> 12
                    210 -> 182
                    211 -> 11
                    212 -> 114
                    213 -> 133
                    214 -> 207
                    215 -> 149
                    216 -> 224
                    217 -> 245
                    218 -> 16
                    219 -> 60
                    220 -> 195
                    221 -> 240
                    222 -> 228
                    223 -> 255
                    224 -> 7
                    225 -> 216
                    226 -> 82
                    227 -> 38
                    228 -> 130
                    229 -> 85
                    230 -> 19
                    231 -> 23
                    232 -> 238
                    233 -> 173
                    234 -> 122
                    235 -> 86
                    236 -> 134
                    237 -> 185
                    238 -> 55
                    239 -> 251
                    240 -> 49
                    241 -> 21
                    242 -> 235
                    243 -> 128
                    244 -> 44
                    245 -> 53
                    246 -> 175
                    247 -> 145
                    248 -> 131
                    249 -> 115
                    250 -> 0
                    251 -> 101
                    252 -> 234
                    253 -> 98
                    254 -> 125
                    else -> 76
                }
                // The low byte of seed XOR key starts the even-position key and the next byte
                // starts the odd-position key.
                val mixed = seed xor key
                // Subtracting the shift can go negative, so 256 is added back to keep the key in
                // 0..255; e.g. with a low byte of 0x34 and a shift of 0x40 the key is -12, which
                // becomes 244.
                var evenKey = (mixed and 0xff) - shift
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions keep separate running keys, so each char depends on every
                // earlier decoded char of the same parity.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        // The key is rotated right by 3 within a byte and XORed with the char just
                        // decoded; for example, key 0x01 rotates to 0x20 before the XOR.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    }
                    else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                // Interned and cached, so later calls with the same index return the same String
                // without redoing the work.
                decoded[index] = String(chars).intern()
            }
            return decoded[index]!!
        }
    }
}
