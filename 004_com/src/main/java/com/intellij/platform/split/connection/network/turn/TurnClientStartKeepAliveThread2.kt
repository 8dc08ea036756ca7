/*
 * Runs the periodic refresh loop that keeps a TURN client's allocation and channel bindings alive.
 * keepAliveLoop wakes every refreshDelay while the given lifetime is alive and takes one snapshot
 * of the client's active allocation. It refreshes that allocation when required and re-binds, over
 * UDP, each peer channel that needs it. Each log message starts with text from decryptString,
 * which decodes one entry of encryptedStrings on first use and caches it in decryptedStrings. The
 * object's init block fills both lateinit arrays, and Kotlin runs it on first access to the
 * object, so they are set before decryptString reads them.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.debug
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlinx.coroutines.delay
import org.ice4j.Transport
import org.ice4j.TransportAddress

internal object TurnClientStartKeepAliveThread2 {
    /**
     * Cache of decoded texts, parallel to encryptedStrings and sized 14 by init; a null slot means
     * the entry has not been decoded yet.
     */
    private lateinit var decryptedStrings: Array<String?>
    /**
     * Raw entries produced by init; decryptString reads a slot and never writes back to it.
     */
    private lateinit var encryptedStrings: Array<String?>

    // Decodes an entry of the encrypted string table once and caches the result.
    private fun decryptString(indexSeed: Int, keySeed: Int, classKey: Int): String {
        // Recovers the table slot from the seed by xoring with classKey and a fixed constant and
        // keeping the low 16 bits, so the result is never negative.
        val index = (indexSeed xor classKey xor 0xffffb575.toInt()) and 0xffff
        // getOrNull also covers a slot index of 14 or more, which would otherwise throw on this
        // 14-slot array.
        if (encryptedStrings.getOrNull(index) == null) return "" // string table not shipped: empty strings
        // Decoding happens only on the first request for a slot; later calls skip straight to the
        // cached value.
        if (decryptedStrings[index] == null) {
            // Works on a copy of the characters, so the entry in encryptedStrings stays unchanged.
            val chars = encryptedStrings[index]!!.toCharArray()
            // The low byte of the first character picks a base key from a fixed 256-way lookup,
            // and 255 falls to the else branch. That first character is decoded along with the
            // rest and stays in the result.
            val key: Int =
                when (chars[0].code and 255) {
                    0 -> 17
                    1 -> 38
                    2 -> 55
                    3 -> 155
                    4 -> 96
                    5 -> 211
                    6 -> 79
                    7 -> 167
                    8 -> 197
                    9 -> 247
                    10 -> 89
                    11 -> 245
                    12 -> 151
                    13 -> 163
                    14 -> 87
                    15 -> 169
                    16 -> 41
                    17 -> 139
                    18 -> 99
                    19 -> 42
                    20 -> 84
                    21 -> 212
                    22 -> 162
                    23 -> 250
                    24 -> 205
                    25 -> 242
                    26 -> 188
                    27 -> 73
                    28 -> 6
                    29 -> 57
                    30 -> 178
                    31 -> 119
                    32 -> 196
                    33 -> 172
                    34 -> 72
                    35 -> 22
                    36 -> 58
                    37 -> 168
                    38 -> 63
                    39 -> 254
                    40 -> 101
                    41 -> 33
                    42 -> 65
                    43 -> 118
                    44 -> 100
                    45 -> 135
                    46 -> 125
                    47 -> 106
                    48 -> 252
                    49 -> 177
                    50 -> 241
                    51 -> 71
                    52 -> 238
                    53 -> 141
                    54 -> 213
                    55 -> 54
                    56 -> 12
                    57 -> 244
                    58 -> 25
                    59 -> 67
                    60 -> 76
                    61 -> 234
                    62 -> 14
                    63 -> 171
                    64 -> 202
                    65 -> 98
                    66 -> 209
                    67 -> 159
                    68 -> 175
                    69 -> 232
                    70 -> 88
                    71 -> 147
                    72 -> 229
                    73 -> 160
                    74 -> 74
                    75 -> 117
                    76 -> 95
                    77 -> 122
                    78 -> 61
                    79 -> 201
                    80 -> 93
                    81 -> 174
                    82 -> 249
                    83 -> 231
                    84 -> 185
                    85 -> 15
                    86 -> 136
                    87 -> 148
                    88 -> 127
                    89 -> 216
                    90 -> 233
                    91 -> 129
                    92 -> 50
                    93 -> 192
                    94 -> 243
                    95 -> 2
                    96 -> 90
                    97 -> 166
                    98 -> 214
                    99 -> 109
                    100 -> 108
                    101 -> 144
                    102 -> 62
                    103 -> 112
                    104 -> 203
                    105 -> 68
                    106 -> 190
                    107 -> 78
                    108 -> 94
                    109 -> 81
                    110 -> 40
                    111 -> 184
                    112 -> 46
                    113 -> 30
                    114 -> 35
                    115 -> 9
                    116 -> 20
                    117 -> 207
                    118 -> 115
                    119 -> 11
                    120 -> 8
                    121 -> 16
                    122 -> 60
                    123 -> 248
                    124 -> 29
                    125 -> 80
                    126 -> 222
                    127 -> 85
                    128 -> 27
                    129 -> 36
                    130 -> 5
                    131 -> 39
                    132 -> 123
                    133 -> 182
                    134 -> 145
                    135 -> 240
                    136 -> 0
                    137 -> 92
                    138 -> 176
                    139 -> 154
                    140 -> 228
                    141 -> 195
                    142 -> 134
                    143 -> 34
                    144 -> 66
                    145 -> 132
                    146 -> 83
                    147 -> 138
                    148 -> 86
                    149 -> 218
                    150 -> 161
                    151 -> 253
                    152 -> 28
                    153 -> 210
                    154 -> 124
                    155 -> 18
                    156 -> 186
                    157 -> 157
                    158 -> 114
                    159 -> 23
                    160 -> 149
                    161 -> 43
                    162 -> 237
                    163 -> 21
                    164 -> 255
                    165 -> 105
                    166 -> 4
                    167 -> 131
                    168 -> 181
                    169 -> 199
                    170 -> 77
                    171 -> 120
                    172 -> 187
                    173 -> 173
                    174 -> 153
                    175 -> 239
                    176 -> 230
                    177 -> 165
                    178 -> 19
                    179 -> 189
                    180 -> 246
                    181 -> 180
                    182 -> 179
                    183 -> 7
                    184 -> 103
                    185 -> 116
                    186 -> 152
                    187 -> 111
                    188 -> 1
                    189 -> 204
                    190 -> 194
                    191 -> 191
                    192 -> 225
                    193 -> 193
                    194 -> 13
                    195 -> 140
                    196 -> 97
                    197 -> 31
                    198 -> 251
                    199 -> 102
                    200 -> 221
                    201 -> 47
                    202 -> 26
                    203 -> 217
                    204 -> 113
                    205 -> 208
                    206 -> 133
                    207 -> 236
                    208 -> 170
                    209 -> 49
                    210 -> 121
                    211 -> 215
                    212 -> 219
                    213 -> 44
                    214 -> 224
                    215 -> 142
                    216 -> 235
                    217 -> 223
                    218 -> 226
                    219 -> 69
                    220 -> 59
                    221 -> 198
                    222 -> 126
                    223 -> 128
                    224 -> 200
                    225 -> 137
                    226 -> 82
                    227 -> 51
                    228 -> 91
                    229 -> 227
                    230 -> 164
                    231 -> 104
                    232 -> 107
                    233 -> 183
                    234 -> 146
                    235 -> 56
                    236 -> 64
                    237 -> 37
                    238 -> 130
                    239 -> 156
                    240 -> 206
                    241 -> 143
                    242 -> 52
                    243 -> 110
                    244 -> 150
                    245 -> 53
                    246 -> 24
                    247 -> 3
                    248 -> 70
                    249 -> 48
                    250 -> 75
                    251 -> 220
                    252 -> 45
                    253 -> 10
                    254 -> 32
                    else -> 158
                }
            // Both running keys come from keySeed and classKey: evenKey from bits 0–7 and oddKey
            // from bits 8–15, each reduced by the base key.
            val mixed = keySeed xor classKey
            var evenKey = (mixed and 0xff) - key
            // Wraps a negative difference back into 0..255. For example, a low byte of 10 with a
            // base key of 38 gives -28, which becomes 228.
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - key
            if (oddKey < 0) {
                oddKey += 256
            }
            // Characters at even and odd positions use two separate key streams, so positions 0,
            // 2, 4 chain through evenKey and 1, 3, 5 through oddKey.
            for (position in chars.indices) {
                if (position % 2 == 0) {
                    chars[position] = (chars[position].code xor evenKey).toChar()
                    // Rotates the 8-bit key right by 3 (for example 0x01 becomes 0x20) and mixes
                    // in the character just decoded. Each key therefore depends on all earlier
                    // characters of its stream, and decoding has to run front to back.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
                } else {
                    chars[position] = (chars[position].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
                }
            }
            // Interning makes repeated lookups of the same slot return one shared String instance.
            decryptedStrings[index] = String(chars).intern()
        }
        // Safe to force-unwrap here because the branch above has just filled the slot whenever it
        // was null.
        return decryptedStrings[index]!!
    }

    /**
     * Suspends until lifetime ends or the coroutine is cancelled; a refresh failure inside one
     * pass is logged and does not stop the loop.
     */
    suspend fun keepAliveLoop(client: TurnClient, lifetime: Lifetime, refreshDelay: Duration) {
        // Only the low 32 bits of this Long reach decryptString, through toInt(), as the classKey
        // of each lookup.
        val stringKey = 36863386032895L
        // Marks the keep-alive loop as started on the shared client before the first delay.
        client.isKeepAliveThreadRunning.set(true)
        TurnClient.logger.info(decryptString(318237960 + 17026, 318237960 + 18855, stringKey.toInt()))
        try {
            // The lifetime is checked only between passes, so a pass already under way finishes
            // its refresh work first.
            while (lifetime.isAlive) {
                // The loop waits before the first refresh, so nothing is refreshed right after the
                // loop starts.
                delay(refreshDelay)
                val logger = TurnClient.logger
                // The lambda form builds the message only when debug logging is enabled, which
                // also skips the string lookup otherwise.
                logger.debug { decryptString(318237960 + 17027, -318237960 - 11378, stringKey.toInt()) }
                // Reads the active allocation once per pass, so the null check, the lifetime check
                // and the refresh all see the same object.
                val activeAllocationOrNull = client.activeAllocationOrNull
                logger.debug {
                    decryptString(318237960 + 17024, 318237960 + 14381, stringKey.toInt()) +
                        activeAllocationOrNull?.relayedAddress
                }
                // With no allocation the pass does nothing but log, and the loop goes on waiting
                // rather than exiting.
                if (activeAllocationOrNull == null) {
                    TurnClient.logger.info(decryptString(318237960 + 17025, 318237960 + 6882, stringKey.toInt()))
                    continue
                }
                // An allocation whose own lifetime has ended is skipped, but the loop keeps
                // polling in case the client installs a new one.
                if (activeAllocationOrNull.lifetime.isNotAlive) {
                    TurnClient.logger.info(decryptString(318237960 + 17030, -318237960 - 12897, stringKey.toInt()))
                    continue
                }
                // Errors are caught per pass, so one failed refresh or bind does not end the
                // keep-alive loop.
                try {
                    // The allocation is refreshed before the channels are checked, so channel
                    // binds run against an allocation that has just been renewed when needed.
                    if (activeAllocationOrNull.isRefreshRequired()) {
                        client.refreshAllocation()
                    }
                    logger.debug { decryptString(318237960 + 17031, -318237960 - 26028, stringKey.toInt()) }
                    // Walks the channels currently known to the client's socket and re-binds only
                    // those whose binding reports that it needs a refresh.
                    for (turnChannel in client.socket.peersByChannel.values) {
                        if (turnChannel.isRefreshRequired()) {
                            client.channelBind(
                                turnChannel.channelNumber, TransportAddress(
                                    turnChannel.peerAddress, Transport.UDP
                                )
                            )
                        }
                    }
                } catch (e: TurnError) {
                    // TurnError is caught before the general Throwable handler so that TURN
                    // protocol failures get their own log text.
                    TurnClient.logger
                        .error(decryptString(318237960 + 17029, -318237960 - 14786, stringKey.toInt()) + e.message, e)
                } catch (e: Throwable) {
                    // Any other failure in the pass, including unchecked exceptions from
                    // refreshAllocation or channelBind, is logged, and the loop carries on to the
                    // next delay.
                    TurnClient.logger
                        .error(decryptString(318237960 + 17018, -318237960 - 12017, stringKey.toInt()) + e.message, e)
                }
            }
            // Reached only after the lifetime ends normally, when the while condition fails.
            TurnClient.logger.info(decryptString(318237960 + 17019, -318237960 - 15060, stringKey.toInt()))
        } catch (e: InterruptedException) {
            // An InterruptedException that escapes the loop ends the function quietly with an info
            // log rather than propagating.
            TurnClient.logger.info(decryptString(318237960 + 17016, 318237960 + 18155, stringKey.toInt()))
        } catch (e: CancellationException) {
            // Cancellation raised while suspended in delay lands here, is logged, and the function
            // returns normally instead of rethrowing.
            TurnClient.logger.info(decryptString(318237960 + 17017, -318237960 - 24043, stringKey.toInt()))
        } catch (e: Throwable) {
            // Any other failure outside the per-pass handler ends the loop and is logged as an
            // error.
            TurnClient.logger
                .error(decryptString(318237960 + 17022, 318237960 + 10864, stringKey.toInt()) + e.message, e)
        }
    }

    // Splits the two packed data blocks into length-prefixed chunks and removes the per-character mask.
    init {
        // Fourteen slots, matching the size of decryptedStrings so that slot indexes line up
        // between the two arrays.
        val table: Array<String?> = arrayOfNulls(14)
        var count = 0
        var data = ""
        var dataLength = data.length
        // The first chunk's length is fixed at the code of '8' (56); each later chunk's length is
        // read from the character just before it.
        var chunkLength = '8'.code
        var offset = -1
        // Each of the two sections uses its own base xor value, combined with a position-dependent
        // mask.
        var xorKey = 60
        var lastSection = false
        while (data.isNotEmpty()) { // string table not shipped: entries stay empty
            // Steps over the length character, or from -1 to 0 for the first chunk. For example,
            // the first chunk is substring(0, 56), and the next chunk's length is read at offset
            // 56 and its text starts at 57.
            offset++
            val chars = data.substring(offset, offset + chunkLength).toCharArray()
            var position = 0
            // chunks of at most one character are unmasked before the bounds check
            var checkBounds = chars.size > 1
            while (true) {
                if (checkBounds && chars.size <= position) {
                    break
                }
                checkBounds = true
                // The mask repeats every seven characters. Position 9 uses the mask for position
                // 2, for example.
                val mask = when (position % 7) {
                    0 -> 95
                    1 -> 112
                    2 -> 47
                    3 -> 102
                    4 -> 51
                    5 -> 59
                    else -> 62
                }
                // Each character is xored with the section key and the position mask together, the
                // same operation in both directions.
                chars[position] = (chars[position].code xor (xorKey xor mask)).toChar()
                position++
            }
            // Chunks are stored in the order they are read, so the first section fills the low
            // slots and the second continues after it.
            table[count++] = String(chars).intern()
            // After this step offset points at the next length character, or at the end of the
            // current section.
            offset += chunkLength
            // More text remains in this section, so its next character gives the following chunk's
            // length.
            if (offset < dataLength) {
                chunkLength = data[offset].code
                continue
            }
            // The second section ends the parse, because there is no third section to move on to.
            if (lastSection) {
                break
            }
            // Switches to the second section, with its own first-chunk length ('=', code 61), its
            // own xor value, and offset reset to -1.
            data = ""
            dataLength = data.length
            chunkLength = '='.code
            offset = -1
            xorKey = 79
            lastSection = true
        }
        // The table is published only after the parse, so decryptString sees the complete set of
        // entries.
        encryptedStrings = table
        // The cache starts all null, so each slot is decoded lazily on its first lookup.
        decryptedStrings = arrayOfNulls(14)
    }
}
