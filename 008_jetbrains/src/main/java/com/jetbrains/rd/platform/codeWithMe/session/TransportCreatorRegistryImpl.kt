/*
 * Races a registry of Endpoint creators to produce one working transport. awaitTransports launches
 * one coroutine per endpoint; each builds a transport under its own nested lifetime and probes it
 * within a timeout. The first successful probe binds its channel and completes a shared
 * CompletableFuture, and later successes close their channels. Each creator that does not win
 * reports to onCreatorDone, which counts finishers and fails the future once every creator has
 * finished. The caller waits on that future within a configured timeout, and any failure
 * terminates the whole nested lifetime. Log text comes from a companion string table that the
 * static initializer unpacks and decrypt decodes lazily, caching each entry.
 */
package com.jetbrains.rd.platform.codeWithMe.session

import com.intellij.openapi.diagnostic.debug
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.platform.codeWithMe.client.config.services.ClientServices
import com.jetbrains.rd.platform.codeWithMe.client.coroutines.CodeWithMeScopes
import com.jetbrains.rd.platform.codeWithMe.transport.ConnectionCounter
import com.jetbrains.rd.platform.codeWithMe.bytes.channel.FrameFactory
import com.jetbrains.rd.platform.codeWithMe.bytes.channel.SuccessfulProbe
import com.jetbrains.rd.platform.codeWithMe.socket.TransportType
import com.jetbrains.rd.platform.codeWithMe.transport.socket.errors.TransportCreationException
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.util.concurrent.CancellationException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class TransportCreatorRegistryImpl(private val lifetime: Lifetime) : TransportCreatorRegistry {
    /**
     * Backed by a concurrent list, so creators can be added while awaitTransports works from its
     * own snapshot.
     */
    private val creators: ConcurrentList<Endpoint> = ContainerUtil.createConcurrentList<Endpoint>()

    /**
     * Reads the companion counter, so this counts awaitTransports calls across every instance that
     * got past the empty-registry check.
     */
    val creatorIdCount: Int
        get() = creatorIdCounter.get()

    /**
     * Returns a copy, so later additions do not show up in a list a caller already holds.
     */
    override fun getCreators(): List<Endpoint> = creators.toList()

    override fun addCreator(creator: Endpoint) {
        creators += creator
    }

    override fun addCreators(creators: List<Endpoint>) {
        // The parameter shadows the field, so this walks the argument list and appends each entry;
        // duplicates are appended again.
        creators.forEach(::addCreator)
    }

    /**
     * Filters the current contents at call time and returns a new list.
     */
    override fun getCreatorsByType(transportType: TransportType): List<Endpoint> = creators.filter { it.transportType == transportType }

    /**
     * Returns the first transport whose probe succeeds. It throws TransportCreationException when
     * the registry is empty or every creator fails, and it throws or rethrows on timeout or
     * cancellation.
     */
    override suspend fun awaitTransports(lifetime: Lifetime): TransportInfo {
        // The seed is combined with each id and salt passed to decrypt to select and key a table
        // entry.
        val seed = 96965134483108L.toInt()
        val logger = Logs.getLogger()
        logger.info("${decrypt(-1952811930 - -23912, -1952811930 - -12300, seed)}${creators.size}")
        // An empty registry fails at once, before a request id is taken and before anything is
        // launched.
        if (creators.isEmpty()) throw TransportCreationException(decrypt(-1952811930 - -23911, 1952811930 - 19172, seed))
        val future = CompletableFuture<TransportInfo>()
        // Parent of every per-endpoint lifetime in this request; terminating it ends all creators
        // still running.
        val creatorLifetimeDefinition = lifetime.createNested()
        // The counter lives in the companion object, so ids increase across all registry
        // instances.
        val creatorId = creatorIdCounter.getAndIncrement()
        val creatorRequestLogPrefix = "${decrypt(-1952811930 - -23910, -1952811930 - -31272, seed)}$creatorId"
        // Registered on the caller's lifetime, not the nested one, so it logs only when the
        // caller's lifetime ends.
        lifetime.onTermination {
            logTermination(creatorRequestLogPrefix)
        }
        // Counts creators that finished without winning; onCreatorDone compares it with the
        // registry size.
        val creatorFinishedCounter = AtomicInteger(0)
        // Iterates a snapshot, so concurrent additions do not disturb the loop.
        for (endpoint in creators.toList()) {
            val protocol = endpoint.transportType.protocolName
            val creatorLogPrefix = "${decrypt(-1952811930 - -23901, 1952811930 - 15853, seed)}$protocol" +
                "${decrypt(-1952811930 - -23900, 1952811930 - 20177, seed)}$creatorId"
            logger.debug { "$creatorLogPrefix${decrypt(-1952811930 - -23899, 1952811930 - 29098, seed)}${endpoint.name}" }
            // Each endpoint runs in its own coroutine, so the loop returns at once and the
            // creators race in parallel.
            CodeWithMeScopes.getInstance().scope().launch(CodeWithMeScopes.dispatcher()) {
                val logger = Logs.getLogger()
                // Per-creator lifetime handed to buildTransport; onCreatorDone terminates it for
                // losers, and the winner keeps it alive.
                val creatorLifetime = creatorLifetimeDefinition.createNested()
                // Set only when this coroutine's complete call actually set the future's value.
                var chosen = false
                try {
                    // The request may already have ended, for example after the outer timeout.
                    // Building is skipped, but the finally block still counts this creator.
                    if (!creatorLifetimeDefinition.isAlive) return@launch
                    val transport = endpoint.buildTransport(creatorLifetime, creatorId)
                    logger.info("$creatorLogPrefix Probing for '${transport.name}'...")
                    val succeeded = probeTransport(creatorLogPrefix, transport)
                    if (succeeded) {
                        logger.info("$creatorLogPrefix Successfully probed transport '${transport.name}'")
                        // isDone is only a quick check. complete returns false if another creator
                        // completed the future in between, which leaves chosen false.
                        if (!future.isDone) {
                            logger.info("$creatorRequestLogPrefix: Using creator '$creatorLogPrefix', ID: '${transport.name}'")
                            bindTransport(creatorLogPrefix, transport)
                            // The channel is bound before the future completes, so the awaiting
                            // caller always receives a bound channel.
                            chosen = future.complete(transport)
                        } else {
                            logger.info("$creatorLogPrefix Disconnecting since another one is used '${transport.name}'")
                            transport.channel.terminate()
                        }
                    } else {
                        logger.info("$creatorLogPrefix Failed to probe transport '${transport.name}'")
                        logger.info("$creatorLogPrefix Disconnecting '${transport.name}'")
                        transport.channel.terminate()
                    }
                } catch (e: CancellationException) {
                    logger.debug(e) { "$creatorLogPrefix: Transport creation cancelled by its attached lifetime '${endpoint.name}'" }
                } catch (e: TransportCreationException) {
                    logger.debug(e) { "$creatorLogPrefix Failed to create transport '${endpoint.name}' Error: ${e.message}" }
                } catch (e: Throwable) {
                    logger.error("$creatorLogPrefix Failed to create transport '${endpoint.name}' Error: ${e.message}", e)
                } finally {
                    // Runs on every path, including early return and exceptions, so each
                    // non-winning creator is counted exactly once. For example, with three
                    // creators where A wins and B and C fail, the counter stops at 2 and A's
                    // result stands. If all three fail, the third call reaches 3 and fails the
                    // future.
                    if (!chosen) onCreatorDone(
                        creatorFinishedCounter, endpoint, future, creatorRequestLogPrefix, creatorId,
                        creatorLogPrefix, creatorLifetime)
                }
            }
        }
        // Upper bound for the whole race, read from ClientServices on each call.
        val timeout = ClientServices.transportCreationTimeout().value
        logger.info("$creatorRequestLogPrefix${decrypt(-1952811930 - -23898, -1952811930 - -(-32019).toChar().code, seed)}$timeout" +
            decrypt(-1952811930 - -23905, -1952811930 - -31873, seed))
        // Without a transport (timeout, every creator failed, wait cancelled) the creators and their transports end here
        val createdTransport = try {
            // withTimeoutOrNull yields null on timeout, which error() turns into an
            // IllegalStateException. future.await rethrows the exceptional completion set by
            // onCreatorDone.
            withTimeoutOrNull(timeout) {
                future.await()
            } ?: error("${decrypt(-1952811930 - -23904, -1952811930 - -12491, seed)}$timeout")
        } catch (e: Throwable) {
            // Terminating the shared parent ends every creator lifetime still running before the
            // failure propagates.
            creatorLifetimeDefinition.terminate(true)
            throw e
        }
        logger.info("$creatorRequestLogPrefix${decrypt(-1952811930 - -23903, 1952811930 - 18222, seed)}${createdTransport.name}")
        // The report is made only when ConnectionCounter.current() is nonzero.
        if (ConnectionCounter.current() != 0) TransportInfo.report("")
        return createdTransport
    }

    /**
     * Bookkeeping for a creator that did not win: log, count, terminate its lifetime, and fail the
     * request once every creator has reported.
     */
    private fun onCreatorDone(creatorFinishedCounter: AtomicInteger, endpoint: Endpoint, future: CompletableFuture<TransportInfo>, creatorRequestLogPrefix: String, creatorId: Int, creatorLogPrefix: String, creatorLifetimeDefinition: LifetimeDefinition) {
        val seed = 7714109318086L.toInt()
        val logger = Logs.getLogger()
        logger.debug { "$creatorLogPrefix${decrypt(-347990850 + -(-14336).toChar().code, -348121920 - -(-4222).toChar().code, seed)}${endpoint.name}" }
        // incrementAndGet returns a distinct value to each caller, so only one caller can see the
        // count equal the registry size.
        val finished = creatorFinishedCounter.incrementAndGet()
        // Ends whatever buildTransport attached to this creator's lifetime.
        creatorLifetimeDefinition.terminate(true)
        // Every creator finished without completing the future
        if (finished == creators.size) future.completeExceptionally(TransportCreationException(
            "$creatorRequestLogPrefix${decrypt(-347990850 + -(-14323).toChar().code, 348121920 - (-870).toChar().code, seed)}${creators.size}" +
                "${decrypt(-347990850 + -(-14322).toChar().code, -347990850 + -(-4271).toChar().code, seed)}$creatorId" +
                decrypt(-347990850 + -(-14325).toChar().code, 347990850 + (-1405).toChar().code, seed)))
    }

    /**
     * Builds a frame descriptor from the transport's connection info and binds the channel to it.
     * It is called only by the creator about to complete the future.
     */
    private fun bindTransport(creatorLogPrefix: String, createdTransport: TransportInfo) {
        val seed = 110419669363890L.toInt()
        val logger = Logs.getLogger()
        logger.info("$creatorLogPrefix${decrypt(-355199700 - -28321, 355199700 - 28333, seed)}${createdTransport.name}")
        // The descriptor is derived entirely from connectionInfo, so two transports with equal
        // connection info get equivalent descriptors.
        val frameDescriptor = FrameFactory.TransportDescriptorFactory.create(createdTransport.connectionInfo)
        createdTransport.channel.bind(frameDescriptor)
    }

    /**
     * Returns true only when the probe finishes within the probe timeout with a SuccessfulProbe
     * whose isSuccess is true. Every other outcome returns false, and the caller terminates the
     * channel.
     */
    private suspend fun probeTransport(creatorLogPrefix: String, createdTransport: TransportInfo): Boolean {
        val seed = 42941495051771L.toInt()
        val logger = Logs.getLogger()
        val timeout = ClientServices.transportProbeTimeout().value
        logger.info("$creatorLogPrefix${decrypt(-412084080 - -(-28171).toChar().code, 412084080 - (-7752).toChar().code, seed)}${createdTransport.name}" +
            "${decrypt(-412084080 - -(-28170).toChar().code, -412084080 - -(-13598).toChar().code, seed)}$timeout")
        // A null result here is treated as a timeout.
        val result = withTimeoutOrNull(timeout) {
            createdTransport.channel.probe()
        }
        if (result == null) {
            logger.debug { "$creatorLogPrefix${decrypt(-412084080 - -(-28169).toChar().code, 412084080 - 29285, seed)}$timeout" }
            return false
        }
        // Any result that is not a SuccessfulProbe is logged as a warning and counted as a
        // failure. After this check the smart cast exposes isSuccess.
        if (result !is SuccessfulProbe) {
            logger.warn("$creatorLogPrefix${decrypt(-412084080 - -(-28176).toChar().code, -412084080 - -32597, seed)}$result")
            return false
        }
        return result.isSuccess
    }

    companion object {
        /**
         * Holds 27 entries built once by the initializer below. decrypt reads them by slot.
         */
        private val encryptedStrings: Array<String?>

        // Unpacks the string table: chunks prefixed by their length, each XOR-masked with a pass key
        init {
            // Table size 27; every slot computed in decrypt must fall inside it.
            val strings = arrayOfNulls<String>(27)
            var count = 0
            var data = ""
            var dataLength = data.length
            // The first chunk length comes from this constant. Each later length is read from the
            // char just before its chunk.
            var chunkLength = '\u0015'.code
            var position = -1
            var passKey = 45
            var secondPass = false
            while (true) {
                // Starting from -1, the increment lands on the first chunk. Later it steps past
                // the length char just read.
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var index = 0
                do {
                    // The mask cycles with period seven over the chunk index and is XORed with the
                    // pass key before it is applied to each char.
                    val mask = when (index % 7) {
                        0 -> 98
                        1 -> 26
                        2 -> 90
                        3 -> 105
                        4 -> 93
                        5 -> 19
                        else -> 48
                    }
                    chars[index] = (chars[index].code xor (passKey xor mask)).toChar()
                    index++
                } while (index < chars.size)
                // Entries are stored in order of extraction, so the slot index equals the chunk's
                // position across both passes.
                strings[count++] = String(chars).intern()
                position += chunkLength
                // When more data remains, the char at the new position gives the length of the
                // next chunk.
                if (position < dataLength) {
                    chunkLength = data[position].code
                    continue
                }
                // The second data block uses a different pass key; after it is consumed, the loop
                // stops.
                if (secondPass) break
                data = ""
                dataLength = data.length
                chunkLength = '\u0015'.code
                position = -1
                passKey = 39
                secondPass = true
            }
            encryptedStrings = strings
        }

        /**
         * Cache parallel to the table; a null slot means that entry has not been decoded yet.
         */
        private val decryptedStrings = arrayOfNulls<String>(27)

        /**
         * Shared by all instances, so request ids never repeat within one class loader.
         */
        private val creatorIdCounter: AtomicInteger = AtomicInteger(0)

        /**
         * Debug-only log emitted when a request's caller lifetime terminates.
         */
        private fun logTermination(createRequestId: String) {
            val seed = 69396356720420L.toInt()
            val logger = Logs.getLogger()
            logger.debug { "$createRequestId${decrypt(1724881200 - 20691, 1724881200 - 31069, seed)}" }
        }

        // Decodes a table entry once and caches it
        private fun decrypt(id: Int, salt: Int, seed: Int): String {
            // The slot is the low 16 bits of id XOR seed XOR a constant. It must land in 0 until
            // 27 or the array access throws.
            val slot = (id xor seed xor 0xffffaf6f.toInt()) and 0xffff
            if (decryptedStrings[slot] == null) {
                val chars = encryptedStrings[slot]!!.toCharArray()
                // The low byte of the entry's first char selects a fixed offset that is subtracted
                // from both keys below.
                val offset = when (chars[0].code and 0xff) {
                    0 -> 64
                    1 -> 252
                    2 -> 220
                    3 -> 129
                    4 -> 70
                    5 -> 0
                    6 -> 30
                    7 -> 123
                    8 -> 217
                    9 -> 124
                    10 -> 53
                    11 -> 90
                    12 -> 22
                    13 -> 147
                    14 -> 197
                    15 -> 81
                    16 -> 169
                    17 -> 162
                    18 -> 181
                    19 -> 227
                    20 -> 59
                    21 -> 50
                    22 -> 46
                    23 -> 132
                    24 -> 239
                    25 -> 195
                    26 -> 57
                    27 -> 202
                    28 -> 108
                    29 -> 150
                    30 -> 36
                    31 -> 140
                    32 -> 17
                    33 -> 88
                    34 -> 250
                    35 -> 255
                    36 -> 85
                    37 -> 218
                    38 -> 28
                    39 -> 231
                    40 -> 83
                    41 -> 161
                    42 -> 3
                    43 -> 198
                    44 -> 225
                    45 -> 221
                    46 -> 156
                    47 -> 15
                    48 -> 13
                    49 -> 14
                    50 -> 125
                    51 -> 224
                    52 -> 204
                    53 -> 219
                    54 -> 249
                    55 -> 247
                    56 -> 10
                    57 -> 229
                    58 -> 12
                    59 -> 69
                    60 -> 136
                    61 -> 7
                    62 -> 37
                    63 -> 43
                    64 -> 214
                    65 -> 179
                    66 -> 4
                    67 -> 167
                    68 -> 2
                    69 -> 170
                    70 -> 48
                    71 -> 11
                    72 -> 9
                    73 -> 122
                    74 -> 77
                    75 -> 223
                    76 -> 232
                    77 -> 189
                    78 -> 79
                    79 -> 54
                    80 -> 49
                    81 -> 242
                    82 -> 117
                    83 -> 222
                    84 -> 8
                    85 -> 205
                    86 -> 238
                    87 -> 213
                    88 -> 121
                    89 -> 6
                    90 -> 234
                    91 -> 254
                    92 -> 25
                    93 -> 230
                    94 -> 86
                    95 -> 21
                    96 -> 135
                    97 -> 208
                    98 -> 148
                    99 -> 38
                    100 -> 87
                    101 -> 94
                    102 -> 154
                    103 -> 91
                    104 -> 115
                    105 -> 84
                    106 -> 20
                    107 -> 246
                    108 -> 248
                    109 -> 177
                    110 -> 40
                    111 -> 245
                    112 -> 192
                    113 -> 93
                    114 -> 172
                    115 -> 39
                    116 -> 193
                    117 -> 111
                    118 -> 65
                    119 -> 105
                    120 -> 120
                    121 -> 146
                    122 -> 182
                    123 -> 215
                    124 -> 194
                    125 -> 149
                    126 -> 178
                    127 -> 127
                    128 -> 243
                    129 -> 95
                    130 -> 61
                    131 -> 134
                    132 -> 210
                    133 -> 76
                    134 -> 74
                    135 -> 211
                    136 -> 130
                    137 -> 191
                    138 -> 175
                    139 -> 235
                    140 -> 157
                    141 -> 183
                    142 -> 251
                    143 -> 26
                    144 -> 212
                    145 -> 209
                    146 -> 60
                    147 -> 31
                    148 -> 118
                    149 -> 68
                    150 -> 29
                    151 -> 203
                    152 -> 187
                    153 -> 155
                    154 -> 107
                    155 -> 143
                    156 -> 174
                    157 -> 33
                    158 -> 133
                    159 -> 164
                    160 -> 196
                    161 -> 201
                    162 -> 171
                    163 -> 66
                    164 -> 173
                    165 -> 190
                    166 -> 180
                    167 -> 186
                    168 -> 241
                    169 -> 103
                    170 -> 62
                    171 -> 34
                    172 -> 228
                    173 -> 119
                    174 -> 145
                    175 -> 63
                    176 -> 97
                    177 -> 109
                    178 -> 80
                    179 -> 98
                    180 -> 27
                    181 -> 160
                    182 -> 237
                    183 -> 113
                    184 -> 185
                    185 -> 47
                    186 -> 16
                    187 -> 99
                    188 -> 42
                    189 -> 110
                    190 -> 176
                    191 -> 104
                    192 -> 24
                    193 -> 151
                    194 -> 92
                    195 -> 71
                    196 -> 19
                    197 -> 18
                    198 -> 142
                    199 -> 226
                    200 -> 137
                    201 -> 35
                    202 -> 58
                    203 -> 128
                    204 -> 159
                    205 -> 207
                    206 -> 67
                    207 -> 240
                    208 -> 166
                    209 -> 200
                    210 -> 144
                    211 -> 152
                    212 -> 188
                    213 -> 141
                    214 -> 52
                    215 -> 89
                    216 -> 78
                    217 -> 73
                    218 -> 100
                    219 -> 165
                    220 -> 82
                    221 -> 199
                    222 -> 45
                    223 -> 126
                    224 -> 56
                    225 -> 114
                    226 -> 5
                    227 -> 116
                    228 -> 253
                    229 -> 236
                    230 -> 41
                    231 -> 206
                    232 -> 102
                    233 -> 216
                    234 -> 158
                    235 -> 101
                    236 -> 244
                    237 -> 139
                    238 -> 23
                    239 -> 106
                    240 -> 75
                    241 -> 168
                    242 -> 44
                    243 -> 112
                    244 -> 55
                    245 -> 96
                    246 -> 184
                    247 -> 138
                    248 -> 72
                    249 -> 51
                    250 -> 1
                    251 -> 233
                    252 -> 131
                    253 -> 163
                    254 -> 32
                    else -> 153
                }
                // Both keys derive from salt XOR seed: the low byte for even positions and the
                // next byte for odd positions, each reduced by the offset.
                val mixed = salt xor seed
                var evenKey = (mixed and 0xff) - offset
                // Wraps into 0..255. For example, a low byte of 10 with an offset of 30 gives -20,
                // which becomes 236.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions use separate running keys. After each char is decoded,
                // its key is rotated right by three within eight bits and XORed with the decoded
                // char, so every char depends on the earlier ones of the same parity.
                for (index in chars.indices) {
                    if (index % 2 == 0) {
                        chars[index] = (chars[index].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
                    } else {
                        chars[index] = (chars[index].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
                    }
                }
                // Cached and interned, so repeated calls for the same slot return the same string
                // without decoding again.
                decryptedStrings[slot] = String(chars).intern()
            }
            return decryptedStrings[slot]!!
        }
    }
}
