/*
 * Keeps a concurrent map from ClientId to WireEntry and retires entries on two background loops.
 * register inserts an entry only while its owner lifetime is alive and removes it again when that
 * lifetime ends. The lookup methods read the same map and log what they find. terminate removes an
 * entry and then closes its state on the EDT. One loop expires entries whose timestamp plus
 * timeout has passed, and the other terminates entries whose state age exceeds ttl. Log text comes
 * from a string table in the companion, which is unpacked once and decoded lazily per slot.
 */
package com.intellij.platform.split.connection.session.wire.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.creators.ConnectionState
import com.intellij.platform.split.connection.settings.timeouts.defaults.ConnectionTimeouts
import com.jetbrains.codeWithMe.model.n
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly

/**
 * autoStart enables the age check loop, and verbose enables the expiry loop, which requires a
 * non-null timeout. A null retryInterval or ttl falls back to the ConnectionTimeouts defaults,
 * while a null timeout turns staleness off in isEntryStale.
 */
class Registry(
    private val lifetime: Lifetime,
    private val autoStart: Boolean = true,
    private val verbose: Boolean = false,
    private val timeout: Duration? = null,
    private val retryInterval: Duration? = null,
    private val ttl: Long? = null
) {
    companion object {
        /**
         * Raw table entries filled by the init block, indexed by the slot that decode computes.
         */
        private val encodedStrings: Array<String?>
        /**
         * Per-slot cache of decoded text, empty until decode first touches a slot.
         */
        private val decodedStrings: Array<String?>
        private val timeFormatter: DateTimeFormatter

        // Unpacks the string table read by decode()
        init {
            // Each unpacked chunk goes into the next of the 82 slots, so the two blobs together
            // must yield no more than 82 chunks.
            val table = arrayOfNulls<String>(82)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 8
            var position = -1
            var chunkKey = 69
            var firstBlob = true
            // The first char at position is skipped, and the next chunkLength chars form one
            // chunk. The char right after the chunk gives the next chunk's length.
            while (true) {
                position++
                val chars = blob.substring(position, position + chunkLength).toCharArray()
                for (j in chars.indices) {
                    // The mask cycles through seven values by the char's index inside the chunk,
                    // so equal chars at different offsets unpack differently.
                    val mask = when (j % 7) {
                        0 -> 90
                        1 -> 67
                        2 -> 99
                        3 -> 31
                        4 -> 32
                        5 -> 14
                        else -> 46
                    }
                    // Each char is XORed with chunkKey XOR mask, so the same text unpacks
                    // differently under the first and second blob's keys.
                    chars[j] = (chars[j].code xor (chunkKey xor mask)).toChar()
                }
                table[count++] = String(chars).intern()
                position += chunkLength
                if (position < blobLength) {
                    chunkLength = blob[position].code
                    continue
                }
                // After the first blob runs out, the loop restarts once on the second blob with
                // its own first length and key, then stops.
                if (!firstBlob) break
                blob = ""
                blobLength = blob.length
                chunkLength = 26
                position = -1
                chunkKey = 122
                firstBlob = false
            }
            encodedStrings = table
            decodedStrings = arrayOfNulls(82)
            // This must follow both array assignments, because decode reads encodedStrings and
            // writes decodedStrings.
            timeFormatter = DateTimeFormatter.ofPattern(decode(-540741996, -540758929, 122496221484493L.toInt()))
        }

        // Decodes and caches one entry of the string table
        private fun decode(selector: Int, seed: Int, salt: Int): String {
            // The slot is selector XOR salt XOR 0x7b08, kept to 16 bits. For example, if selector
            // XOR salt is 0x7b0d, the slot is 5. It must fall within 0..81, or the array access
            // throws.
            val slot = (selector xor salt xor 0x7b08) and 0xffff
            // Decoding is deterministic for a slot, so concurrent callers that both miss the cache
            // store the same string.
            decodedStrings[slot]?.let { return it }
            val chars = encodedStrings[slot]!!.toCharArray()
            // The low byte of the first stored char picks a shift from a fixed 256-entry mapping,
            // and that shift offsets both starting keys.
            val shift = when (chars[0].code and 0xff) {
                0 -> 197; 1 -> 147; 2 -> 85; 3 -> 126; 4 -> 210; 5 -> 40; 6 -> 159; 7 -> 70
                8 -> 231; 9 -> 236; 10 -> 187; 11 -> 128; 12 -> 61; 13 -> 184; 14 -> 53; 15 -> 44
                16 -> 251; 17 -> 205; 18 -> 25; 19 -> 145; 20 -> 168; 21 -> 151; 22 -> 162; 23 -> 84
                24 -> 30; 25 -> 34; 26 -> 178; 27 -> 171; 28 -> 226; 29 -> 100; 30 -> 86; 31 -> 139
                32 -> 133; 33 -> 45; 34 -> 165; 35 -> 65; 36 -> 254; 37 -> 21; 38 -> 247; 39 -> 164
                40 -> 1; 41 -> 136; 42 -> 77; 43 -> 69; 44 -> 112; 45 -> 203; 46 -> 241; 47 -> 158
                48 -> 38; 49 -> 238; 50 -> 52; 51 -> 87; 52 -> 7; 53 -> 252; 54 -> 239; 55 -> 71
                56 -> 122; 57 -> 193; 58 -> 108; 59 -> 154; 60 -> 161; 61 -> 66; 62 -> 167; 63 -> 14
                64 -> 248; 65 -> 12; 66 -> 185; 67 -> 102; 68 -> 93; 69 -> 103; 70 -> 156; 71 -> 175
                72 -> 18; 73 -> 249; 74 -> 220; 75 -> 234; 76 -> 51; 77 -> 4; 78 -> 143; 79 -> 152
                80 -> 74; 81 -> 207; 82 -> 141; 83 -> 35; 84 -> 144; 85 -> 183; 86 -> 221; 87 -> 173
                88 -> 176; 89 -> 41; 90 -> 172; 91 -> 170; 92 -> 179; 93 -> 46; 94 -> 250; 95 -> 49
                96 -> 244; 97 -> 36; 98 -> 73; 99 -> 125; 100 -> 95; 101 -> 204; 102 -> 31; 103 -> 97
                104 -> 206; 105 -> 58; 106 -> 222; 107 -> 200; 108 -> 217; 109 -> 27; 110 -> 16; 111 -> 91
                112 -> 180; 113 -> 8; 114 -> 29; 115 -> 118; 116 -> 76; 117 -> 181; 118 -> 26; 119 -> 50
                120 -> 188; 121 -> 19; 122 -> 211; 123 -> 253; 124 -> 5; 125 -> 80; 126 -> 43; 127 -> 110
                128 -> 121; 129 -> 198; 130 -> 57; 131 -> 142; 132 -> 99; 133 -> 2; 134 -> 135; 135 -> 81
                136 -> 237; 137 -> 223; 138 -> 194; 139 -> 232; 140 -> 215; 141 -> 92; 142 -> 72; 143 -> 106
                144 -> 138; 145 -> 150; 146 -> 56; 147 -> 33; 148 -> 20; 149 -> 186; 150 -> 48; 151 -> 62
                152 -> 149; 153 -> 228; 154 -> 255; 155 -> 82; 156 -> 146; 157 -> 17; 158 -> 42; 159 -> 209
                160 -> 123; 161 -> 174; 162 -> 196; 163 -> 218; 164 -> 0; 165 -> 116; 166 -> 191; 167 -> 214
                168 -> 111; 169 -> 90; 170 -> 201; 171 -> 190; 172 -> 195; 173 -> 89; 174 -> 240; 175 -> 160
                176 -> 13; 177 -> 230; 178 -> 177; 179 -> 96; 180 -> 109; 181 -> 134; 182 -> 199; 183 -> 155
                184 -> 3; 185 -> 224; 186 -> 10; 187 -> 212; 188 -> 157; 189 -> 101; 190 -> 59; 191 -> 54
                192 -> 63; 193 -> 24; 194 -> 32; 195 -> 189; 196 -> 132; 197 -> 202; 198 -> 23; 199 -> 113
                200 -> 55; 201 -> 28; 202 -> 242; 203 -> 22; 204 -> 119; 205 -> 64; 206 -> 169; 207 -> 124
                208 -> 246; 209 -> 140; 210 -> 104; 211 -> 68; 212 -> 78; 213 -> 79; 214 -> 98; 215 -> 245
                216 -> 127; 217 -> 88; 218 -> 137; 219 -> 129; 220 -> 120; 221 -> 47; 222 -> 233; 223 -> 229
                224 -> 130; 225 -> 75; 226 -> 192; 227 -> 67; 228 -> 216; 229 -> 131; 230 -> 153; 231 -> 9
                232 -> 148; 233 -> 208; 234 -> 227; 235 -> 235; 236 -> 6; 237 -> 219; 238 -> 114; 239 -> 105
                240 -> 83; 241 -> 163; 242 -> 225; 243 -> 115; 244 -> 213; 245 -> 243; 246 -> 60; 247 -> 11
                248 -> 15; 249 -> 166; 250 -> 94; 251 -> 107; 252 -> 117; 253 -> 182; 254 -> 37
                else -> 39
            }
            // The even key comes from the low byte of seed XOR salt and the odd key from the next
            // byte, each minus shift and wrapped into 0..255. For example, a low byte of 16 with
            // shift 40 gives -24, which wraps to 232.
            val mixed = seed xor salt
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            // Chars at even and odd indices use separate rolling keys. After each char, its key is
            // rotated right by 3 bits within a byte and XORed with the decoded char. For example,
            // key 1 becomes 32 before the XOR, so decoding must run from index 0 onward.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The interned result is cached so later calls with the same slot return at once.
            val decoded = String(chars).intern()
            decodedStrings[slot] = decoded
            return decoded
        }
    }

    /**
     * Holds at most one entry per ClientId, because register refuses duplicates through
     * putIfAbsent.
     */
    private val entries = ConcurrentHashMap<ClientId, WireEntry>()

    /**
     * Logs the configuration at debug level, logs again when the registry lifetime ends, and
     * starts the loops its flags select.
     */
    init {
        val salt = 51482977384041L.toInt()
        LOG.debug {
            decode(-795587232, -795590783, salt) + autoStart + decode(-795587229, 795584134, salt) + verbose +
                    decode(-795587230, 795597508, salt) + timeout?.let { Formats.formatDuration(it) } +
                    decode(-795587227, 795603118, salt) + retryInterval?.let { Formats.formatDuration(it) } +
                    decode(-795587228, 795580615, salt) + ttl
        }
        lifetime.onTermination {
            LOG.info(decode(-1974736986, -1974737416, 96879602539746L.toInt()))
        }

        if (verbose) {
            // fails early when no timeout is configured
            timeoutDuration
            // Runs expireAll every retry interval on the IO dispatcher until the registry lifetime
            // ends.
            lifetime.launch(Dispatchers.IO) { scheduleExpiry(lifetime) }
        }

        if (autoStart) {
            // Runs checkAll every retry interval on the IO dispatcher until the registry lifetime
            // ends.
            lifetime.launch(Dispatchers.IO) { scheduleCheck(lifetime) }
        }
    }

    /**
     * Throws IllegalStateException through error() when timeout is null, so use it only where a
     * timeout is required.
     */
    private val timeoutDuration: Duration
        get() = timeout ?: error(decode(-383228807, 383235994, 3414115753847L.toInt()))

    private val retryIntervalDuration: Duration
        get() = retryInterval ?: ConnectionTimeouts.DEFAULT_PERIOD.value.toJavaDuration()

    private val ttlLong: Long
        get() = ttl ?: ConnectionTimeouts.DEFAULT_TTL.value

    /**
     * Reads the live map size, which may change right after the call.
     */
    val size: Int
        get() = entries.size

    /**
     * Checks membership without creating anything and logs the client id with the result.
     */
    operator fun contains(clientId: ClientId): Boolean {
        val salt = 67021276630517L.toInt()
        val result = entries.containsKey(clientId)
        LOG.info(decode(-1688029452, 1688025496, salt) + clientId.value + decode(-1688029449, -1688041526, salt) + result)
        return result
    }

    /**
     * Strict form of find that throws IllegalStateException naming the client when no entry
     * exists.
     */
    fun require(clientId: ClientId): WireEntry {
        val salt = 60947547572715L.toInt()
        return find(clientId)
            ?: throw IllegalStateException(decode(1961636591, 1961651775, salt) + clientId.value + decode(1961636590, 1961630203, salt))
    }

    /**
     * Logs each lookup, including misses, where the entry is logged as null.
     */
    fun find(clientId: ClientId): WireEntry? {
        val salt = 62657242517986L.toInt()
        val entry = entries[clientId]
        LOG.info(decode(-2035373340, 2035355576, salt) + clientId.value + decode(-2035373339, -2035368718, salt) + entry)
        return entry
    }

    /**
     * The predicate sees both key and value. The result follows the map's unordered iteration.
     * mapNotNull drops nothing, because map values are never null.
     */
    fun filter(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> {
        return entries.filter { filter(it.key, it.value) }.mapNotNull { it.value }
    }

    /**
     * Returns the parent of the entry's state, or null when the client has no entry or its state
     * has no parent. Each outcome is logged.
     */
    fun findState(clientId: ClientId): ConnectionState? {
        val salt = 98659333184577L.toInt()
        LOG.info(decode(-360552616, 360576992, salt) + clientId.value)
        val entry = find(clientId)
        if (entry == null) {
            LOG.info(decode(-360552613, -360562068, salt) + clientId.value + decode(-360552614, -360563282, salt))
            return null
        }
        val parent = entry.info.state.parent
        if (parent == null) {
            LOG.info(decode(-360552611, -360554563, salt) + entry.info.state.name)
            return null
        }
        LOG.info(decode(-360552612, 360568042, salt) + clientId.value)
        return parent
    }

    /**
     * Synchronizing on the registry keeps two getOrCreate calls from both running creator for the
     * same id. A direct register call from elsewhere is not covered and would make this register
     * throw on the duplicate.
     */
    @Synchronized
    fun getOrCreate(
        clientId: ClientId,
        creator: () -> WireEntry,
    ): WireEntry {
        return find(clientId) ?: run {
            val newEntry = creator()
            register(clientId, newEntry)
            newEntry
        }
    }

    /**
     * Returns a copy, so the list does not follow later registrations or removals.
     */
    fun getAll(): List<WireEntry> = entries.values.toList()

    /**
     * Adds the entry for as long as its owner lifetime lives. The opening and closing log lines
     * surround the bracket call.
     */
    fun register(clientId: ClientId, wireEntry: WireEntry) {
        val salt = 35849219865158L.toInt()
        val displayName = wireEntry.info.state.displayName
        LOG.info(decode(-872185513, 872182190, salt) + displayName + decode(-872185516, -872172233, salt) + clientId.value +
                decode(-872185515, -872165919, salt))
        // The first action runs only if the owner lifetime is alive. The second is tied to that
        // lifetime's termination and undoes the insert.
        wireEntry.info.owner.lifetime.bracketIfAlive(
            {
                // putIfAbsent keeps the existing entry, and the exception names both the client id
                // and the existing entry's display name.
                val exists = entries.putIfAbsent(clientId, wireEntry)
                if (exists != null) {
                    throw IllegalStateException(
                        decode(-1983161588, -1983162635, 60144738836553L.toInt()) + clientId.value +
                                decode(-1983161585, -1983166791, 60144738836553L.toInt()) + exists.info.state.displayName +
                                decode(-1983161586, -1983173883, 60144738836553L.toInt())
                    )
                }
            },
            {
                // Removes by key alone, so it drops whatever entry is mapped to clientId at that
                // moment.
                entries.remove(clientId)
                LOG.info(decode(228794338, 228803378, 24408527955174L.toInt()) + clientId.value +
                        decode(228794302, -228811266, 24408527955174L.toInt()))
            }
        )
        LOG.info(decode(-872185518, 872158608, salt) + displayName + decode(-872185517, -872155463, salt) + clientId.value +
                decode(-872185520, 872169668, salt))
    }

    /**
     * Unlike close, this throws through require when the client is unknown.
     */
    fun disconnect(clientId: ClientId) {
        LOG.info(decode(-1639706982, -1639706390, 50550125393293L.toInt()) + clientId.value)
        terminate(require(clientId))
    }

    /**
     * Removes the entry immediately, then finishes shutdown on the EDT under any modality, so
     * modal dialogs do not hold it up.
     */
    private fun terminate(wireEntry: WireEntry) {
        val salt = 51122830154407L.toInt()
        val info = wireEntry.info
        // Removes under the state's own clientId, not the key given to register, and remembers
        // whether anything was actually removed.
        val removed = entries.remove(info.state.clientId)
        LOG.info(decode(-165551729, 165560514, salt) + info.state.displayName + decode(-165551730, 165552104, salt) +
                wireEntry.info.state.clientId.value)
        lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            when {
                // If this call removed the entry, the state is closed. If the entry was already
                // gone, only the state's lifetime is terminated.
                removed != null -> info.state.close()
                else -> info.state.lifetime.terminate()
            }
        }
    }

    /**
     * Lenient form of disconnect that ignores unknown ids after logging whether an entry was
     * found.
     */
    fun close(id: ClientId) {
        val salt = 84433905755885L.toInt()
        LOG.info(decode(-856302138, -856315468, salt) + id.value)
        val entry = find(id)
        LOG.info(decode(-856302103, -856325831, salt) + id.value + decode(-856302143, 856316789, salt) + (entry != null))
        entry?.let(::terminate)
    }

    /**
     * Restarts the staleness countdown for a known client. An unknown id is only logged.
     */
    fun refresh(clientId: ClientId) {
        val salt = 14711194759179L.toInt()
        LOG.info(decode(931777318, 931778266, salt) + clientId.value + decode(931777317, 931778929, salt))
        val entry = find(clientId)
        if (entry == null) {
            LOG.info(decode(931777295, 931764191, salt) + clientId.value + decode(931777316, -931769757, salt))
            return
        }
        updateTimestamp(entry)
    }

    /**
     * Writes the current epoch milliseconds into timestamp. This restarts the expiry countdown in
     * isEntryStale and makes checkTimeout consider the entry again.
     */
    fun updateTimestamp(wireEntry: WireEntry) {
        val seed = 107969505951199L
        val salt = seed.toInt()
        // epoch-millisecond timestamp obtained through a reflective call
        val args = n.d()
        val method = n.d(8941514594481722121L, seed)
        val currentTimeMillis = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            // Rethrows the real failure from the reflective call instead of the reflection
            // wrapper.
            throw e.targetException
        }
        val state = wireEntry.info.state
        LOG.info(
            decode(-1676933378, -1676934838, salt) + state.displayName + decode(-1676933379, -1676924485, salt) +
                    timeFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(currentTimeMillis)) +
                    decode(-1676933380, -1676920068, salt) + currentTimeMillis
        )
        wireEntry.timestamp = currentTimeMillis
    }

    /**
     * Iterates the live map, which tolerates expireIfStale removing entries through terminate
     * during the loop.
     */
    fun expireAll() {
        val salt = 98104000472347L.toInt()
        LOG.debug { decode(-1642521045, 1642518552, salt) + entries.size }
        for (entry in entries.values) {
            expireIfStale(entry)
        }
    }

    /**
     * Same live iteration as expireAll, but applying the age check to each entry.
     */
    private fun checkAll() {
        val salt = 110167642754165L.toInt()
        LOG.debug { decode(1731606343, 1731593929, salt) + entries.size }
        for (entry in entries.values) {
            checkTimeout(entry)
        }
    }

    /**
     * Does nothing for unknown ids and, like closeEntry, leaves the entry in the map.
     */
    fun closeById(id: ClientId) {
        val entry = find(id) ?: return
        closeEntry(entry)
    }

    /**
     * Clearing timestamp makes isEntryStale return false and checkTimeout skip the entry until
     * refresh or updateTimestamp sets it again.
     */
    fun closeEntry(wireEntry: WireEntry) {
        val salt = 57669804743394L.toInt()
        LOG.info(decode(1278845380, -1278841326, salt) + wireEntry.info.state.displayName + decode(1278845393, 1278863665, salt))
        wireEntry.timestamp = null
    }

    /**
     * Throws through require for an unknown client instead of returning false.
     */
    @TestOnly
    fun isStale(clientId: ClientId): Boolean {
        return isStaleById(clientId)
    }

    private fun isStaleById(id: ClientId): Boolean {
        val entry = require(id)
        return isEntryStale(entry)
    }

    /**
     * Stale means now is at or past timestamp plus timeout. For example, timestamp 1_000_000 with
     * a 300_000 ms timeout gives a deadline of 1_300_000. At 1_240_000, 60 seconds (1 minute)
     * remain and the result is false. From 1_300_000 on, the result is true.
     */
    private fun isEntryStale(wireEntry: WireEntry): Boolean {
        val seed = 27026961732848L
        val salt = seed.toInt()
        val name = wireEntry.info.state.displayName
        LOG.debug { decode(-1267437610, 1267441664, salt) + name + decode(-1267437628, 1267455281, salt) }
        // Tests the raw field rather than timeoutDuration, so a missing timeout means never stale
        // instead of an exception.
        if (timeout == null) {
            LOG.debug { decode(-1267437610, 1267441664, salt) + name + decode(-1267437627, -1267449940, salt) }
            return false
        }
        val timestamp = wireEntry.timestamp
        // Entries without a timestamp are never stale, which is how closeEntry exempts them.
        if (timestamp == null) {
            LOG.info(decode(-1267437610, 1267441664, salt) + name + decode(-1267437626, -1267450159, salt))
            return false
        }
        val lastUpdateTsMillis = timestamp + timeoutDuration.toMillis()
        // epoch-millisecond timestamp obtained through a reflective call
        val args = n.d()
        val method = n.d(1529498191659383334L, seed)
        val currentTimeMillis = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        if (currentTimeMillis >= lastUpdateTsMillis) {
            LOG.info(decode(-1267437610, 1267441664, salt) + name + decode(-1267437638, -1267436661, salt) + wireEntry)
            return true
        }
        // Integer division truncates, so 59_999 ms left logs as 59 seconds and 0 minutes.
        val secsLeftToTimeout = (lastUpdateTsMillis - currentTimeMillis) / 1000
        val minsLeftToTimeout = secsLeftToTimeout / 60
        LOG.debug {
            decode(-1267437610, 1267441664, salt) + name + decode(-1267437625, -1267458990, salt) + secsLeftToTimeout +
                    decode(-1267437640, 1267461549, salt) + minsLeftToTimeout + decode(-1267437639, 1267433563, salt)
        }
        return false
    }

    /**
     * Terminates the entry only when isEntryStale reports it stale, so it inherits that method's
     * exemptions.
     */
    private fun expireIfStale(wireEntry: WireEntry) {
        val salt = 7070661787419L.toInt()
        val name = wireEntry.info.state.displayName
        LOG.debug { decode(1145619519, -1145625366, salt) + name + decode(1145619518, 1145633925, salt) }
        if (!isEntryStale(wireEntry)) {
            LOG.debug { decode(1145619517, -1145631765, salt) + name + decode(1145619516, 1145623220, salt) }
            return
        }
        LOG.info(
            decode(1145619517, -1145631765, salt) + name + decode(1145619491, -1145618410, salt) +
                    Formats.formatDuration(timeoutDuration) + decode(1145619490, -1145612331, salt)
        )
        terminate(wireEntry)
    }

    /**
     * Only timestamped entries are checked. The entry is terminated when state.ageMillis is
     * strictly greater than ttlLong, so equality still passes.
     */
    private fun checkTimeout(wireEntry: WireEntry) {
        val salt = 137591486163457L.toInt()
        val state = wireEntry.info.state
        val name = state.displayName
        LOG.debug { decode(-2086121177, 2086117105, salt) + name + decode(-2086121157, 2086111116, salt) }
        if (wireEntry.timestamp == null) {
            LOG.debug { decode(-2086121177, 2086117105, salt) + name + decode(-2086121158, 2086139719, salt) }
            return
        }
        val currentSize = state.ageMillis
        if (currentSize > ttlLong) {
            LOG.info(
                decode(-2086121177, 2086117105, salt) + name + decode(-2086121153, -2086140646, salt) + describeSize(currentSize) +
                        decode(-2086121154, 2086139825, salt) + describeSize(ttlLong)
            )
            terminate(wireEntry)
            return
        }
        LOG.debug {
            decode(-2086121177, 2086117105, salt) + name + decode(-2086121155, 2086128382, salt) + describeSize(currentSize) +
                    decode(-2086121156, 2086136844, salt) + describeSize(ttlLong)
        }
    }

    /**
     * Shows the raw value followed by its whole-mebibyte count.
     */
    private fun describeSize(bytesSize: Long): String {
        val salt = 88633443098745L.toInt()
        val megs = toMegabytes(bytesSize)
        return bytesSize.toString() + decode(-1796973765, -1796995280, salt) + megs + decode(-1796973766, -1796980553, salt)
    }

    /**
     * Two truncating divisions by 1024, so 5_242_880 gives 5 and 1_048_575 gives 0.
     */
    private fun toMegabytes(bytes: Long) = bytes / 1024 / 1024

    /**
     * The default delay is read when the method is called, so it falls back to the default period
     * when retryInterval is null.
     */
    private suspend fun scheduleExpiry(lifetime: Lifetime, delay: Duration = retryIntervalDuration) {
        runWithRetry(lifetime, delay, decode(-1262922299, 1262929208, 87710559186574L.toInt())) { expireAll() }
    }

    private suspend fun scheduleCheck(lifetime: Lifetime, delay: Duration = retryIntervalDuration) {
        runWithRetry(lifetime, delay, decode(-1688921186, -1688916012, 85700088520914L.toInt())) { checkAll() }
    }

    /**
     * Runs action at once, then after each delay, until the lifetime ends or the coroutine is
     * cancelled. Cancellation is rethrown so the loop stops. Any other Throwable is logged and the
     * loop keeps going.
     */
    private suspend fun runWithRetry(
        lifetime: Lifetime,
        delay: Duration,
        moniker: String,
        action: () -> Unit
    ) {
        val salt = 20471036904012L.toInt()
        LOG.info(decode(1222801665, 1222783471, salt) + moniker + decode(1222801666, -1222773137, salt) + delay)
        while (lifetime.isAlive && coroutineContext.isActive) {
            try {
                action()
            } catch (ce: CancellationException) {
                throw ce
            } catch (ex: Throwable) {
                LOG.error(decode(1222801667, -1222796067, salt) + moniker + decode(1222801676, -1222785758, salt) + ex.message, ex)
            }
            delay(delay)
        }
    }
}
