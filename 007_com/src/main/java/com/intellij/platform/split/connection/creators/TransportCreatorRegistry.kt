/*
 * Keeps a concurrent list of Connector entries and, on each createTransports call, starts all of
 * them at once and returns the first RemoteSession that becomes ready. Each connector runs in its
 * own coroutine under a nested lifetime. awaitTransportReady waits for the session,
 * attachTransport binds a client protocol to its wire, and a shared CompletableFuture keeps only
 * the first success. A shared count of finished connectors fails that future once every connector
 * has ended without winning, and an overall timeout ends the wait otherwise. Log text comes from a
 * companion string table that decryptString decodes lazily and caches.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.common.coroutines.ConnectionCoroutines
import com.intellij.platform.split.connection.common.settings.timeouts.ConnectionTimeouts
import com.intellij.platform.split.connection.impl.protocol.core.ClientProtocolCreator
import com.intellij.platform.split.connection.impl.protocol.core.Message2
import com.intellij.platform.split.connection.impl.transport.errors.ConnectionException
import com.intellij.util.containers.ConcurrentList
import com.intellij.util.containers.ContainerUtil
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.future.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class TransportCreatorRegistry(private val lifetime: Lifetime) : TransportCreatorApi {
    companion object {
        /**
         * Holds one raw entry per table slot, filled by the init block. decryptedStrings holds
         * each slot's decoded form and stays null for a slot until decryptString first asks for
         * it.
         */
        private val encryptedStrings: Array<String?>
        private val decryptedStrings: Array<String?>

        // Builds the encoded string table from length-prefixed chunks of two sections.
        init {
            // The table has 27 slots and count advances by one per chunk, so both sections
            // together must supply at most 27 chunks or the store below goes out of bounds.
            val strings = arrayOfNulls<String>(27)
            var count = 0
            var data = ""
            var dataLength = data.length
            // The first chunk's length comes from this constant. Every later length is read from
            // the character right after the preceding chunk.
            var chunkLength = '\u0015'.code
            var pos = -1
            var xorKey = 3
            var lastSection = false
            while (true) {
                pos++
                val chars = data.substring(pos, pos + chunkLength).toCharArray()
                var j = 0
                do {
                    // Each char is xored with xorKey xor a mask picked by its position modulo 7,
                    // so positions 0 and 7 share a mask; in the first section position 0 uses 3
                    // xor 47 = 44.
                    val mask = when (j % 7) { 0 -> 47; 1 -> 55; 2 -> 18; 3 -> 25; 4 -> 116; 5 -> 102; else -> 48 }
                    chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                // pos now sits on the length character after the chunk, and the loop's pos++ steps
                // past it before the next chunk is read.
                pos += chunkLength
                if (pos < dataLength) {
                    chunkLength = data[pos].code
                    continue
                }
                // The second section, using key 37, is read only once; when it runs out the loop
                // stops.
                if (lastSection) break
                data = ""
                dataLength = data.length
                chunkLength = '\u0015'.code
                pos = -1
                xorKey = 37
                lastSection = true
            }
            encryptedStrings = strings
            decryptedStrings = arrayOfNulls(27)
        }

        /**
         * Lives in the companion, so it is shared by every registry and source ids keep rising
         * across instances. createdCount reports how many createTransports calls got past the
         * empty check.
         */
        private val createdCounter = AtomicInteger(0)

        // Decodes the table entry selected by the arguments once and caches it.
        private fun decryptString(id: Int, seedKey: Int, key: Int): String {
            // Takes the low 16 bits of id xor key xor a constant; each caller's arguments must
            // land in 0..26 to hit a filled slot.
            val index = (id xor key xor 0xffffee02.toInt()) and 0xffff
            if (decryptedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // Picks a seed from the low byte of the slot's first char through a fixed 256-way
                // table, with 255 falling to the else branch.
                val seed = when (chars[0].code and 0xff) {
                    0 -> 154; 1 -> 194; 2 -> 183; 3 -> 109; 4 -> 96; 5 -> 22; 6 -> 119; 7 -> 242; 8 -> 177; 9 -> 105
                    10 -> 47; 11 -> 187; 12 -> 55; 13 -> 167; 14 -> 19; 15 -> 148; 16 -> 230; 17 -> 9; 18 -> 155; 19 -> 112
                    20 -> 20; 21 -> 222; 22 -> 13; 23 -> 225; 24 -> 76; 25 -> 173; 26 -> 219; 27 -> 200; 28 -> 80; 29 -> 157
                    30 -> 229; 31 -> 102; 32 -> 23; 33 -> 202; 34 -> 244; 35 -> 49; 36 -> 246; 37 -> 189; 38 -> 91; 39 -> 82
                    40 -> 67; 41 -> 139; 42 -> 84; 43 -> 50; 44 -> 15; 45 -> 120; 46 -> 5; 47 -> 159; 48 -> 228; 49 -> 70
                    50 -> 7; 51 -> 153; 52 -> 115; 53 -> 179; 54 -> 99; 55 -> 43; 56 -> 251; 57 -> 213; 58 -> 253; 59 -> 107
                    60 -> 11; 61 -> 238; 62 -> 165; 63 -> 0; 64 -> 79; 65 -> 44; 66 -> 149; 67 -> 12; 68 -> 42; 69 -> 97
                    70 -> 248; 71 -> 143; 72 -> 163; 73 -> 65; 74 -> 28; 75 -> 39; 76 -> 174; 77 -> 14; 78 -> 89; 79 -> 46
                    80 -> 160; 81 -> 69; 82 -> 133; 83 -> 162; 84 -> 117; 85 -> 92; 86 -> 181; 87 -> 134; 88 -> 54; 89 -> 144
                    90 -> 58; 91 -> 36; 92 -> 95; 93 -> 145; 94 -> 125; 95 -> 169; 96 -> 141; 97 -> 182; 98 -> 122; 99 -> 135
                    100 -> 150; 101 -> 132; 102 -> 193; 103 -> 53; 104 -> 234; 105 -> 166; 106 -> 197; 107 -> 1; 108 -> 168; 109 -> 199
                    110 -> 8; 111 -> 83; 112 -> 252; 113 -> 156; 114 -> 111; 115 -> 175; 116 -> 158; 117 -> 71; 118 -> 227; 119 -> 41
                    120 -> 136; 121 -> 211; 122 -> 88; 123 -> 3; 124 -> 116; 125 -> 254; 126 -> 250; 127 -> 21; 128 -> 30; 129 -> 17
                    130 -> 161; 131 -> 186; 132 -> 216; 133 -> 98; 134 -> 138; 135 -> 147; 136 -> 81; 137 -> 56; 138 -> 204; 139 -> 32
                    140 -> 151; 141 -> 198; 142 -> 106; 143 -> 38; 144 -> 26; 145 -> 249; 146 -> 124; 147 -> 180; 148 -> 171; 149 -> 94
                    150 -> 6; 151 -> 224; 152 -> 51; 153 -> 61; 154 -> 114; 155 -> 232; 156 -> 113; 157 -> 10; 158 -> 74; 159 -> 137
                    160 -> 90; 161 -> 214; 162 -> 78; 163 -> 221; 164 -> 27; 165 -> 48; 166 -> 208; 167 -> 35; 168 -> 185; 169 -> 255
                    170 -> 152; 171 -> 172; 172 -> 101; 173 -> 34; 174 -> 178; 175 -> 201; 176 -> 63; 177 -> 207; 178 -> 142; 179 -> 85
                    180 -> 223; 181 -> 236; 182 -> 226; 183 -> 40; 184 -> 33; 185 -> 37; 186 -> 16; 187 -> 203; 188 -> 25; 189 -> 217
                    190 -> 235; 191 -> 104; 192 -> 146; 193 -> 196; 194 -> 212; 195 -> 103; 196 -> 231; 197 -> 239; 198 -> 191; 199 -> 73
                    200 -> 243; 201 -> 192; 202 -> 130; 203 -> 209; 204 -> 233; 205 -> 100; 206 -> 188; 207 -> 131; 208 -> 190; 209 -> 240
                    210 -> 29; 211 -> 72; 212 -> 206; 213 -> 57; 214 -> 110; 215 -> 176; 216 -> 241; 217 -> 210; 218 -> 87; 219 -> 2
                    220 -> 64; 221 -> 140; 222 -> 77; 223 -> 59; 224 -> 108; 225 -> 45; 226 -> 215; 227 -> 4; 228 -> 127; 229 -> 218
                    230 -> 123; 231 -> 237; 232 -> 86; 233 -> 66; 234 -> 93; 235 -> 164; 236 -> 121; 237 -> 18; 238 -> 60; 239 -> 118
                    240 -> 245; 241 -> 75; 242 -> 220; 243 -> 31; 244 -> 129; 245 -> 205; 246 -> 62; 247 -> 184; 248 -> 247; 249 -> 170
                    250 -> 128; 251 -> 68; 252 -> 52; 253 -> 24; 254 -> 126
                    else -> 195
                }
                val mixed = seedKey xor key
                // Subtraction can go negative and is wrapped into 0..255; for example a low byte
                // of 10 and a seed of 20 give -10, corrected to 246.
                var evenKey = (mixed and 0xff) - seed
                if (evenKey < 0) {
                    evenKey += 256
                }
                // The odd-position key is built the same way from bits 8 to 15 of the mixed value.
                var oddKey = ((mixed and 0xffff) ushr 8) - seed
                if (oddKey < 0) {
                    oddKey += 256
                }
                // Even and odd positions each keep their own running key. After each char is
                // decoded, its key is rotated right by 3 within 8 bits and xored with the decoded
                // char, so key 1 becomes 32 before that xor.
                for (j in chars.indices) {
                    if (j % 2 == 0) {
                        chars[j] = (chars[j].code xor evenKey).toChar()
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                    }
                    else {
                        chars[j] = (chars[j].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                    }
                }
                decryptedStrings[index] = String(chars).intern()
            }
            return decryptedStrings[index]!!
        }
    }

    /**
     * A concurrent list lets connectors be added while a createTransports call iterates its own
     * snapshot.
     */
    private val transports: ConcurrentList<Connector> = ContainerUtil.createConcurrentList()

    val createdCount: Int
        get() = createdCounter.get()

    /**
     * Returns a copy, so callers get a fixed view and cannot change the registry through it.
     */
    override val creators: List<Connector>
        get() = transports.toList()

    /**
     * There is no duplicate check; a connector added twice is launched twice by createTransports.
     */
    override fun addCreator(creator: Connector) {
        transports.add(creator)
    }

    override fun addCreators(creators: List<Connector>) {
        creators.forEach(this::addCreator)
    }

    /**
     * Builds a new list holding the matching connectors in insertion order.
     */
    override fun getCreatorsByType(transportType: TransportType): List<Connector> {
        return transports.filter { it.type == transportType }
    }

    override suspend fun createTransports(lifetime: Lifetime): RemoteSession {
        val key = 61665872594736L.toInt()
        // Read once only for the log line; the completion check below reads transports.size again
        // each time.
        val transportsCount = transports.size

        logger().info("${decryptString(1267840110 - 2871, 1267840110 + 3781, key)}$transportsCount")
        // Throws before any lifetime or counter is touched, so createdCount does not rise for an
        // empty registry.
        if (transports.isEmpty()) {
            throw ConnectionException(decryptString(1267840110 - 2874, 1267840110 - 5921, key))
        }

        val future = CompletableFuture<RemoteSession>()
        // Parents every connector's lifetime, so terminating it on timeout stops all attempts;
        // being nested in the caller's lifetime, it also ends when that does.
        val creatorLifetime = lifetime.createNested()

        // The first call in the process gets id 0.
        val remoteSourceId = createdCounter.getAndIncrement()
        val sourceSymbol = "${decryptString(1267840110 - 2873, 1267840110 + 9523, key)}$remoteSourceId"

        // Only logs; cleanup follows from the nested lifetimes.
        lifetime.onTermination {
            logger().debug {
                "$sourceSymbol${decryptString(1424075550 - 11225, 1424075550 - (-23911).toChar().code, 21018145886545L.toInt())}"
            }
        }

        // Counts connectors that ended without winning: failed or timed-out readiness, thrown
        // exceptions, and ready transports that lost the race.
        val numTerminated = AtomicInteger(0)

        // Iterates a snapshot, so connectors added during this call are not launched for it.
        transports.toList().forEach { creator ->
            val creatorSymbol = "${decryptString(1267840110 - 2868, 1267840110 + 32, key)}${creator.type.stringId}" +
                    "${decryptString(1267840110 - 2867, 1267840110 - 5510, key)}$remoteSourceId"

            logger().debug { "$creatorSymbol${decryptString(1267840110 - 2870, 1267840110 + 584, key)}${creator.name}" }

            ConnectionCoroutines.getInstance().coroutineScope.launch(ConnectionCoroutines.dispatcher()) {
                val connectLifetime = creatorLifetime.createNested()
                // Ends this connector's own lifetime and, once the count reaches the current list
                // size, fails the future; if a winner already completed it, completeExceptionally
                // has no effect.
                val onCreatorFinished = {
                    val finishKey = 108245977558143L.toInt()
                    logger().debug {
                        "$creatorSymbol${decryptString(83229450 - 30880, -83229450 - -25805, finishKey)}${creator.name}"
                    }
                    val num = numTerminated.incrementAndGet()
                    connectLifetime.terminate(true)
                    if (num == transports.size) {
                        // With three connectors that all fail, the third call sees 3 == 3 and
                        // fails the future. If one wins and two fail, the count stops at 2 because
                        // the winner never calls this.
                        future.completeExceptionally(
                                ConnectionException("$sourceSymbol${decryptString(83229450 - 30885, -83229450 - -14677, finishKey)}" +
                                        "${transports.size}${decryptString(83229450 - 30886, 83229450 - 18572, finishKey)}" +
                                        "$remoteSourceId${decryptString(83229450 - 30883, -83229450 - -2948, finishKey)}")
                        )
                    }
                }

                try {
                    val transportInfo = creator.createTransport(connectLifetime)
                    if (awaitTransportReady(creatorSymbol, transportInfo)) {
                        attachTransport(creatorSymbol, transportInfo)
                        // The winner returns early, skipping onCreatorFinished so its lifetime
                        // stays alive. A loser is attached before complete returns false, and then
                        // its lifetime is terminated.
                        if (future.complete(transportInfo)) return@launch
                    }
                }
                catch (e: Throwable) {
                    // a creator that throws is finished like one without a transport
                }
                // Reached on every non-winning path, including exceptions caught above.
                onCreatorFinished()
            }
        }

        val reconnectTimeout = ConnectionTimeouts.connect().reconnectTimeout()
        logger().info("$sourceSymbol${decryptString(1267840110 - 2869, 1267840110 + 5047, key)}$reconnectTimeout" +
                decryptString(1267840110 - 2864, -1267840110 - -2487, key))

        // await rethrows the exception set by completeExceptionally, so an all-failed call
        // surfaces as ConnectionException before the timeout.
        return withTimeoutOrNull(reconnectTimeout) { future.await() }
                ?.also {
                    logger().info("$sourceSymbol${decryptString(1267840110 - 2866, 1267840110 + 4304, key)}${it.name}")
                }
                ?: run {
                    // Cancels every remaining attempt before error() throws IllegalStateException.
                    creatorLifetime.terminate()
                    error("${decryptString(1267840110 - 2863, -1267840110 - 15925, key)}$reconnectTimeout")
                }
    }

    private fun attachTransport(creatorName: String, transportInfo: RemoteSession) {
        val key = 88500458734291L.toInt()
        logger().info("$creatorName${decryptString(1637326440 + (-29095).toChar().code, -1637326440 + -(-17374).toChar().code, key)}${transportInfo.name}")

        // The created protocol is handed to protocolSlot.attach without waiting on it here.
        val protPromise = ClientProtocolCreator.createProtocol(transportInfo.wire)

        transportInfo.protocolSlot.attach(protPromise)
    }

    private suspend fun awaitTransportReady(creatorName: String, transportInfo: RemoteSession): Boolean {
        val key = 126413768737427L.toInt()
        // Uses the transport-ready timeout settings, separate from the connect timeout used by
        // createTransports.
        val transportWaitTimeout = ConnectionTimeouts.transportReady().reconnectTimeout()

        logger().info("$creatorName${decryptString(3669960 + 11448, 3669960 + 1726, key)}${transportInfo.name}" +
                "${decryptString(3669960 + 11451, -3669960 - 21489, key)}$transportWaitTimeout")
        // A null result means the timeout elapsed or the wait itself returned null; both give
        // false.
        val result = withTimeoutOrNull(transportWaitTimeout) { transportInfo.awaitClosedOrReady() }
        return when (result) {
            null -> {
                // timeout
                logger().debug { "$creatorName${decryptString(3669960 + 11450, -3669960 - 18013, key)}$transportWaitTimeout" }
                false
            }

            is Message2 -> {
                // Only a successful Message2 counts as ready and lets the caller attach the
                // transport.
                result.isSuccessful
            }

            else -> {
                // Any other result is logged as a warning and treated as not ready.
                logger().warn("$creatorName${decryptString(3669960 + 11453, -3669960 - 3282, key)}$result")

                false
            }
        }
    }
}
