/*
 * Keeps a thread-safe map from ClientId to ClientWireEntry and drops entries that have been idle
 * too long or whose transport has grown too large. Entries come in through register or
 * getOrCreate, each tied to its connection's protocol lifetime so they leave the map when that
 * lifetime ends. Every removal path (unregister, detach by id, the expiry check and the size
 * check) goes through removeEntry, which also clears the transport on the EDT. When autoCheck or
 * trackStats is set, the constructor starts background loops on the registry's lifetime that run
 * those checks periodically. An entry's last-seen time, set by updateTimestamp and cleared by
 * detach(entry), decides whether the checks consider that entry at all.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.settings.config.ConnectionSettings
import com.jetbrains.codeWithMe.model.HiddenCalls
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

/**
 * timeout is the idle span after which an entry with a last-seen time counts as expired; null
 * switches expiry off, and combined with autoCheck it makes construction fail. fallbackTimeout,
 * when set, replaces the settings' check interval that paces both loops, and sizeLimit replaces
 * the settings' byte limit.
 */
class ClientWireRegistry(
    private val lifetime: Lifetime,
    private val trackStats: Boolean = true,
    private val autoCheck: Boolean = false,
    private val timeout: Duration? = null,
    private val fallbackTimeout: Duration? = null,
    private val sizeLimit: Long? = null,
) {
    /**
     * Keyed by the id passed to register, while removeEntry removes under the transport's own
     * clientId(), so the two are expected to be the same value.
     */
    private val entries: ConcurrentHashMap<ClientId, ClientWireEntry> = ConcurrentHashMap()

    fun count(): Int = entries.size

    fun contains(clientId: ClientId): Boolean {
        // Each method builds its own key and passes it to decode with an index and seed to select
        // and unpack a log text from the companion's table.
        val key = 129242182511587L.toInt()
        val exists = entries.containsKey(clientId)
        WireLog.logger().info(
            decode(1973389920 - 34811, -1973389920 - -13458, key) + clientId.value +
                decode(1973389920 - 34810, -1973389920 - -24541, key) + exists
        )
        return exists
    }

    fun require(clientId: ClientId): ClientWireEntry {
        val key = 80535787564583L.toInt()
        // Throws IllegalStateException for an unknown id instead of returning null; unregister and
        // the test-only expiry check depend on this.
        return find(clientId) ?: throw IllegalStateException(
            decode(-855756030 - 43870, -855756030 - 30652, key) + clientId.value +
                decode(-855756030 - 43869, 855756030 + 29833, key)
        )
    }

    fun find(clientId: ClientId): ClientWireEntry? {
        val key = 98413354468357L.toInt()
        // Every lookup is logged together with the entry's toString, or null when absent;
        // getOrCreate, getSessionState, refresh, detach and disconnect all pass through here.
        val entry = entries[clientId]
        WireLog.logger().info(
            decode(1526179080 - 30596, -1526179080 + 36961, key) + clientId.value +
                decode(1526179080 - 30595, -1526179080 - -18888, key) + entry
        )
        return entry
    }

    fun filter(filter: (ClientId, ClientWireEntry) -> Boolean): List<ClientWireEntry> =
        entries.filter { (id, entry) -> filter(id, entry) }.mapNotNull { it.value }

    /**
     * Returns null in two separate cases, an unknown client and a known client whose transport
     * reports no state, and logs which case it was.
     */
    fun getSessionState(clientId: ClientId): TransportInfo? {
        val key = 68542928776957L.toInt()
        WireLog.logger().info(decode(454288620 + 8823, -454288620 - 20412, key) + clientId.value)
        val entry = find(clientId)
        if (entry == null) {
            WireLog.logger().info(
                decode(454288620 + 8820, 454288620 + 26157, key) + clientId.value +
                    decode(454288620 + 8821, 454288620 + 7291, key)
            )
            return null
        }

        val state = entry.connection.transport.state()
        if (state == null) {
            WireLog.logger().info(decode(454288620 + 8826, 454288620 + 7401, key) + entry.connection.transport.name)
            return null
        }

        WireLog.logger().info(decode(454288620 + 8827, -454288620 - 28249, key) + clientId.value)
        return state
    }

    /**
     * The lock makes lookup, creation and registration one step with respect to other getOrCreate
     * calls, so among them creator runs at most once for a missing id. A direct register call is
     * outside this lock and is guarded only by putIfAbsent.
     */
    @Synchronized
    fun getOrCreate(clientId: ClientId, creator: () -> ClientWireEntry): ClientWireEntry {
        return find(clientId) ?: run {
            val entry = creator()
            register(clientId, entry)
            entry
        }
    }

    /**
     * Copies the current values, so later registrations or removals do not change the returned
     * list.
     */
    fun getAll(): List<ClientWireEntry> = entries.values.toList()

    fun register(clientId: ClientId, wireEntry: ClientWireEntry) {
        val key = 60195606289892L.toInt()
        val conn = wireEntry.connection.transport.id()
        WireLog.logger().info(
            decode(-1639685700 + 53942, -1639685700 + 60601, key) + conn +
                decode(-1639685700 + 53941, 1639685700 - 63089, key) + clientId.value +
                decode(-1639685700 + 53940, -1639554630 - 60100, key)
        )
        // The first lambda adds the entry and the second removes it, bracketed on the connection's
        // protocol lifetime, so the map entry lives only as long as that protocol does.
        wireEntry.connection.protocol().lifetime.bracketIfAlive({
            val lambdaKey = 93804045291237L.toInt()
            // putIfAbsent keeps the first entry; a second registration for the same id throws from
            // inside the bracket and names the transport that is already registered.
            val existing = entries.putIfAbsent(clientId, wireEntry)
            if (existing != null) {
                throw IllegalStateException(
                    decode(-1959496500 - 52645, 1959496500 + 50556, lambdaKey) + clientId.value +
                        decode(-1959496500 - 52648, 1959496500 + 38999, lambdaKey) + existing.connection.transport.id() +
                        decode(-1959496500 - 52647, 1959496500 + 31569, lambdaKey)
                )
            }
        }, {
            val lambdaKey = 65034542703556L.toInt()
            // Runs when the protocol lifetime terminates, so the entry leaves the map with its
            // connection even if unregister is never called; it removes whatever entry is stored
            // under the id at that moment.
            entries.remove(clientId)
            WireLog.logger().info(
                decode(-147846960 - 65161, -147846960 - 53803, lambdaKey) + clientId.value +
                    decode(-147846960 - 65205, -147846960 - 56421, lambdaKey)
            )
        })

        // Logged only after the bracket call has returned.
        WireLog.logger().info(
            decode(-1639685700 + 53947, 1639685700 - 44356, key) + conn +
                decode(-1639685700 + 53946, 1639685700 - 57603, key) + clientId.value +
                decode(-1639685700 + 53945, 1639554630 + 58279, key)
        )
    }

    fun unregister(clientId: ClientId) {
        val key = 66528124410911L.toInt()
        WireLog.logger().info(decode(919062840 - 54185, 919062840 - 51575, key) + clientId.value)
        // Unlike detach(clientId), an unknown id throws here.
        val wireEntry = require(clientId)
        this.removeEntry(wireEntry)
    }

    /**
     * Shared end point of unregister, detach(clientId), expiry and size enforcement: the map entry
     * goes first, and transport cleanup follows asynchronously.
     */
    private fun removeEntry(wireEntry: ClientWireEntry) {
        val key = 13650529136070L.toInt()
        val connection = wireEntry.connection
        val removed = entries.remove(connection.transport.clientId())
        WireLog.logger().info(
            decode(-1123007760 - 65159, -1123007760 - 53116, key) + connection.transport.id() +
                decode(-1123007760 - 65160, -1123007760 - 55213, key) + wireEntry.connection.transport.clientId().value
        )
        // Cleanup is posted to the EDT with ModalityState.any() so an open modal dialog does not
        // hold it back. It is launched on the registry's lifetime and runs after the map removal
        // has already taken effect.
        lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
            connection.transport.clear()
        }
    }

    /**
     * Silent no-op for an unknown id, unlike unregister; an entry that is present is removed the
     * same way.
     */
    fun detach(clientId: ClientId) {
        val key = 90162533888464L.toInt()
        WireLog.logger().info(decode(1714526670 + 32430, 1714526670 + 35876, key) + clientId.value)
        val wireEntry = find(clientId)
        WireLog.logger().info(
            decode(1714526670 + 32389, 1714526670 + 35555, key) + clientId.value +
                decode(1714526670 + 32429, -1714526670 - 36857, key) + (wireEntry != null)
        )
        if (wireEntry == null) {
            return
        }

        this.removeEntry(wireEntry)
    }

    /**
     * Only refreshes clients that are present; an unknown id is logged and ignored.
     */
    fun refresh(clientId: ClientId) {
        val key = 117459709761582L.toInt()
        WireLog.logger().info(
            decode(-944097210 - 50882, -944228280 + 57203, key) + clientId.value +
                decode(-944097210 - 50879, -944097210 - 54489, key)
        )
        val wireEntry = find(clientId)
        if (wireEntry == null) {
            WireLog.logger().info(
                decode(-944097210 - 50841, -944097210 - 60151, key) + clientId.value +
                    decode(-944097210 - 50880, 944097210 + 48942, key)
            )
            return
        }

        updateTimestamp(wireEntry)
    }

    fun updateTimestamp(wireEntry: ClientWireEntry) {
        val key = 64825740598408L
        // epoch millis obtained through an indirect reflective call
        val args = HiddenCalls.arguments()
        val method = HiddenCalls.resolve(-7115106492512233382L, key)
        val now = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        WireLog.logger().info(
            decode(-1799197890 - -2544, -1799197890 - -2852, key.toInt()) + wireEntry.connection.transport.id() +
                decode(-1799197890 - -2543, -1799197890 - 14889, key.toInt()) +
                timestampFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now)) +
                decode(-1799197890 - -2542, -1799197890 - 768, key.toInt()) + now
        )
        // This stored value is what isExpired later adds the timeout to.
        wireEntry.touch(now)
    }

    /**
     * Run for each entry by expireAll; when isExpired says no, it only logs at debug level,
     * otherwise it removes the entry.
     */
    private fun expireEntry(
        wireEntry: ClientWireEntry
    ) {
        val key = 90711493956855L.toInt()
        val name = wireEntry.connection.transport.id()
        WireLog.logger().debug {
            decode(-1784649120 - 11532, -1784649120 - 25661, key) + name +
                decode(-1784649120 - 11531, -1784649120 - 23388, key)
        }
        val expired = isExpired(wireEntry)
        if (!expired) {
            WireLog.logger().debug {
                decode(-1784649120 - 11530, -1784649120 - 22557, key) + name +
                    decode(-1784649120 - 11529, 1784649120 + 10725, key)
            }
            return
        }

        WireLog.logger().info(
            decode(-1784649120 - 11530, -1784649120 - 22557, key) + name +
                decode(-1784649120 - 11544, -1784649120 - 25359, key) + Formats.formatDuration(requireTimeout()) +
                decode(-1784649120 - 11543, 1784649120 + 21708, key)
        )
        removeEntry(wireEntry)
    }

    /**
     * Keeps the entry registered but clears its last-seen time. isExpired then returns false and
     * checkSizeLimit skips the entry until it is touched again.
     */
    fun detach(wireEntry: ClientWireEntry) {
        val key = 115881148020739L.toInt()
        WireLog.logger().info(
            decode(1364569770 + 25336, 1364569770 + 36877, key) + wireEntry.connection.transport.id() +
                decode(1364569770 + 25357, -1364569770 - 28012, key)
        )
        wireEntry.touch(null)
    }

    fun expireAll() {
        val key = 131151718480114L.toInt()
        WireLog.logger().debug { decode(-597154920 - -28077, 597154920 - 52441, key) + entries.size }
        // ConcurrentHashMap iteration is weakly consistent, so removeEntry may remove entries
        // during this loop without a ConcurrentModificationException.
        for (wireEntry in entries.values) {
            expireEntry(wireEntry)
        }
    }

    private fun enforceSizeLimits() {
        val key = 126558241526376L.toInt()
        WireLog.logger().debug { decode(1559733000 + 55509, 1559733000 + 38609, key) + entries.size }
        // Same iteration rules as expireAll, using checkSizeLimit for each entry.
        for (wireEntry in entries.values) {
            checkSizeLimit(wireEntry)
        }
    }

    /**
     * Calls detach(entry), not detach(clientId), so the client stays in the map with its timestamp
     * cleared; an unknown id is ignored.
     */
    fun disconnect(id: ClientId) {
        val wireEntry = find(id)
        wireEntry?.let { detach(it) }
    }

    @TestOnly
    fun isClientExpired(clientId: ClientId): Boolean {
        val expired = hasExpired(clientId)
        return expired
    }

    private fun hasExpired(id: ClientId): Boolean {
        val wireEntry = require(id)
        return isExpired(wireEntry)
    }

    private fun isExpired(
        wireEntry: ClientWireEntry
    ): Boolean {
        val key = 96915018968706L
        val name = wireEntry.connection.transport.id()
        WireLog.logger().debug {
            decode(918014280 + 48603, 918014280 + 57070, key.toInt()) + name +
                decode(918014280 + 48617, 918145350 - 54467, key.toInt())
        }
        // With no timeout, nothing ever expires, whatever the last-seen time is.
        if (timeout == null) {
            WireLog.logger().debug {
                decode(918014280 + 48603, 918014280 + 57070, key.toInt()) + name +
                    decode(918014280 + 48616, 918014280 + 57947, key.toInt())
            }
            return false
        }

        val timestamp = wireEntry.lastSeen()
        // A detached or never-touched entry has no last-seen time and is never expired.
        if (timestamp == null) {
            WireLog.logger().info(
                decode(918014280 + 48603, 918014280 + 57070, key.toInt()) + name +
                    decode(918014280 + 48619, 918145350 - 61606, key.toInt())
            )
            return false
        }

        // Example: lastSeen 1_000_000 ms with a 5-minute timeout gives expiresAt 1_300_000; at now
        // 1_180_000, 120 s remain, so the entry is kept and logged as 2 minutes left.
        val expiresAt = timestamp + requireTimeout().toMillis()
        // epoch millis obtained through an indirect reflective call
        val args = HiddenCalls.arguments()
        val method = HiddenCalls.resolve(8018785056598354512L, key)
        val now = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // now equal to expiresAt already counts as expired.
        return if (now < expiresAt) {
            // Integer division truncates: 119_999 ms left logs as 119 s, and 119 s logs as 1
            // minute.
            val left = (expiresAt - now) / 1000
            val minutes = left / 60
            WireLog.logger().debug {
                decode(918014280 + 48603, 918014280 + 57070, key.toInt()) + name +
                    decode(918014280 + 48618, 918145350 - 59001, key.toInt()) + left +
                    decode(918014280 + 48645, 918014280 + 48069, key.toInt()) + minutes +
                    decode(918014280 + 48644, -918145350 + 59239, key.toInt())
            }
            false
        } else {
            WireLog.logger().info(
                decode(918014280 + 48603, 918014280 + 57070, key.toInt()) + name +
                    decode(918014280 + 48647, -918145350 + 57626, key.toInt()) + wireEntry
            )
            true
        }
    }

    private fun checkSizeLimit(
        wireEntry: ClientWireEntry
    ) {
        val key = 119720615305462L.toInt()
        val name = wireEntry.connection.transport.id()
        WireLog.logger().debug {
            decode(1598005440 + 59543, 1598136510 - 64124, key) + name +
                decode(1598005440 + 59531, 1598005440 + 65186, key)
        }
        // Entries without a last-seen time are exempt from the size check as well as from expiry.
        if (wireEntry.lastSeen() == null) {
            WireLog.logger().debug {
                decode(1598005440 + 59543, 1598136510 - 64124, key) + name +
                    decode(1598005440 + 59530, -1598136510 + 49032, key)
            }
            return
        }

        val bytesSize = wireEntry.connection.transport.size()
        // A size equal to the limit is kept, and only a strictly larger size leads to removal. The
        // limit is read again on each call, so settings changes apply without a restart.
        if (bytesSize <= effectiveSizeLimit()) {
            WireLog.logger().debug {
                decode(1598005440 + 59543, 1598136510 - 64124, key) + name +
                    decode(1598005440 + 59533, -1598005440 - 63867, key) + formatBytes(bytesSize) +
                    decode(1598005440 + 59532, -1598136510 + 52086, key) + formatBytes(effectiveSizeLimit())
            }
            return
        }

        WireLog.logger().info(
            decode(1598005440 + 59543, 1598136510 - 64124, key) + name +
                decode(1598005440 + 59535, -1598136510 + 45744, key) + formatBytes(bytesSize) +
                decode(1598005440 + 59534, 1598136510 - 56525, key) + formatBytes(effectiveSizeLimit())
        )
        removeEntry(wireEntry)
    }

    private fun requireTimeout(): Duration {
        val key = 76249855736058L.toInt()
        // error() throws IllegalStateException; the init block calls this when autoCheck is on so
        // that a missing timeout fails at construction.
        return timeout ?: error(decode(-1301262960 - 64541, 1301394030 - 59146, key))
    }

    private fun checkInterval(): Duration =
        fallbackTimeout ?: ConnectionSettings.checkInterval.value.toJavaDuration()

    private fun effectiveSizeLimit(): Long =
        sizeLimit ?: ConnectionSettings.sizeLimit.value

    private fun formatBytes(bytesSize: Long): String {
        val key = 82153262446871L.toInt()
        val mb = toMegabytes(bytesSize)
        // Example: 5_242_880 bytes prints the raw count followed by 5 MB; anything below 1_048_576
        // bytes shows 0 MB.
        return bytesSize.toString() + decode(872008710 - 15156, 872008710 + 4745, key) + mb +
            decode(872008710 - 15155, -872008710 - -3648, key)
    }

    private fun toMegabytes(bytes: Long): Long {
        // Divides by 1024 twice, rounding down, so 3_145_727 bytes gives 2.
        return bytes / 1024 / 1024
    }

    companion object {
        /**
         * Both arrays have 82 slots; encoded is filled once at class load, and decoded caches each
         * text on first use.
         */
        private val encoded = arrayOfNulls<String>(82)
        private val decoded = arrayOfNulls<String>(82)

        // unpacks the encoded string table: length-prefixed chunks, two passes with different masks
        init {
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 8
            var mask = 65
            var position = -1
            var lastPass = false
            while (true) {
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                var j = 0
                do {
                    // The salt cycles with period 7 over the position within the chunk and is
                    // XORed with the mask of the current pass.
                    val salt = when (j % 7) {
                        0 -> 77; 1 -> 93; 2 -> 38; 3 -> 55; 4 -> 30; 5 -> 113
                        else -> 34
                    }
                    chars[j] = (chars[j].code xor (mask xor salt)).toChar()
                    j++
                } while (j < chars.size)
                // Chunks are stored in order, so the table index reflects their position across
                // both passes.
                encoded[count++] = String(chars).intern()
                position += chunkLength
                if (position < length) {
                    // The character right after a chunk gives the length of the next chunk.
                    chunkLength = data[position].code
                    continue
                }
                // The second pass uses a different first length and mask and ends the loop when
                // its data is used up.
                if (lastPass) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = 26
                position = -1
                mask = 30
                lastPass = true
            }
        }

        /**
         * Companion initializers run in textual order, so the table-filling init block must stay
         * above this property for decode to have data.
         */
        val timestampFormatter: DateTimeFormatter =
            DateTimeFormatter.ofPattern(decode(1397206200 - 47218, 1397075130 + 59522, 52564707581336L.toInt()))

        // decodes and caches an entry of the string table
        private fun decode(index: Int, seed: Int, key: Int): String {
            // Index and key are XORed with a constant and masked to 16 bits; the result must fall
            // within the 82 slots.
            val slot = (index xor key xor 0xffffe98f.toInt()) and 0xffff
            if (decoded[slot] == null) {
                val chars = encoded[slot]!!.toCharArray()
                // The first character's low byte picks the starting shift through shiftFor.
                val shift = shiftFor(chars[0].code and 0xff)
                val mixed = seed xor key
                // Even and odd positions use separate running keys taken from the low and high
                // bytes of seed XOR key, wrapped into 0..255 after the shift.
                var even = (mixed and 0xff) - shift
                if (even < 0) {
                    even += 256
                }
                var odd = ((mixed and 0xffff) ushr 8) - shift
                if (odd < 0) {
                    odd += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor even).toChar()
                        // Each running key is rotated right by 3 within 8 bits and mixed with the
                        // character just produced, so every character depends on the ones before
                        // it at the same parity.
                        even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor odd).toChar()
                        odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Stores the result so each slot is unpacked only once; later calls return the
                // cached string.
                decoded[slot] = String(chars).intern()
            }
            return decoded[slot]!!
        }

        // substitution table used by decode
        private fun shiftFor(code: Int): Int = when (code) {
            // Maps a first-character low byte to decode's shift; 255 is the only byte value that
            // falls to the else branch and yields 0.
            0 -> 59; 1 -> 110; 2 -> 77; 3 -> 118; 4 -> 255; 5 -> 89; 6 -> 131; 7 -> 48
            8 -> 58; 9 -> 24; 10 -> 247; 11 -> 185; 12 -> 161; 13 -> 86; 14 -> 144; 15 -> 251
            16 -> 197; 17 -> 6; 18 -> 234; 19 -> 101; 20 -> 96; 21 -> 164; 22 -> 178; 23 -> 92
            24 -> 14; 25 -> 150; 26 -> 45; 27 -> 41; 28 -> 179; 29 -> 213; 30 -> 80; 31 -> 168
            32 -> 199; 33 -> 38; 34 -> 35; 35 -> 116; 36 -> 22; 37 -> 69; 38 -> 182; 39 -> 82
            40 -> 124; 41 -> 67; 42 -> 56; 43 -> 74; 44 -> 57; 45 -> 107; 46 -> 174; 47 -> 154
            48 -> 210; 49 -> 66; 50 -> 47; 51 -> 206; 52 -> 173; 53 -> 13; 54 -> 9; 55 -> 190
            56 -> 139; 57 -> 44; 58 -> 246; 59 -> 239; 60 -> 95; 61 -> 195; 62 -> 37; 63 -> 88
            64 -> 230; 65 -> 108; 66 -> 236; 67 -> 113; 68 -> 181; 69 -> 205; 70 -> 8; 71 -> 33
            72 -> 91; 73 -> 135; 74 -> 97; 75 -> 79; 76 -> 102; 77 -> 65; 78 -> 241; 79 -> 209
            80 -> 208; 81 -> 64; 82 -> 160; 83 -> 228; 84 -> 120; 85 -> 218; 86 -> 15; 87 -> 18
            88 -> 93; 89 -> 133; 90 -> 140; 91 -> 235; 92 -> 231; 93 -> 188; 94 -> 49; 95 -> 19
            96 -> 238; 97 -> 98; 98 -> 68; 99 -> 117; 100 -> 222; 101 -> 212; 102 -> 155; 103 -> 2
            104 -> 81; 105 -> 3; 106 -> 194; 107 -> 76; 108 -> 106; 109 -> 128; 110 -> 36; 111 -> 186
            112 -> 171; 113 -> 10; 114 -> 112; 115 -> 243; 116 -> 111; 117 -> 198; 118 -> 28; 119 -> 73
            120 -> 148; 121 -> 233; 122 -> 72; 123 -> 39; 124 -> 99; 125 -> 16; 126 -> 207; 127 -> 223
            128 -> 142; 129 -> 21; 130 -> 187; 131 -> 219; 132 -> 244; 133 -> 26; 134 -> 115; 135 -> 40
            136 -> 43; 137 -> 203; 138 -> 215; 139 -> 53; 140 -> 29; 141 -> 211; 142 -> 166; 143 -> 114
            144 -> 129; 145 -> 136; 146 -> 201; 147 -> 100; 148 -> 200; 149 -> 23; 150 -> 189; 151 -> 216
            152 -> 254; 153 -> 159; 154 -> 12; 155 -> 78; 156 -> 75; 157 -> 83; 158 -> 221; 159 -> 158
            160 -> 51; 161 -> 109; 162 -> 196; 163 -> 20; 164 -> 167; 165 -> 237; 166 -> 130; 167 -> 17
            168 -> 217; 169 -> 229; 170 -> 134; 171 -> 141; 172 -> 84; 173 -> 70; 174 -> 103; 175 -> 232
            176 -> 253; 177 -> 184; 178 -> 183; 179 -> 226; 180 -> 63; 181 -> 4; 182 -> 32; 183 -> 172
            184 -> 165; 185 -> 149; 186 -> 220; 187 -> 240; 188 -> 122; 189 -> 50; 190 -> 127; 191 -> 177
            192 -> 138; 193 -> 224; 194 -> 248; 195 -> 85; 196 -> 214; 197 -> 176; 198 -> 11; 199 -> 151
            200 -> 90; 201 -> 250; 202 -> 87; 203 -> 180; 204 -> 242; 205 -> 249; 206 -> 245; 207 -> 60
            208 -> 132; 209 -> 170; 210 -> 105; 211 -> 157; 212 -> 169; 213 -> 146; 214 -> 52; 215 -> 121
            216 -> 27; 217 -> 61; 218 -> 125; 219 -> 31; 220 -> 30; 221 -> 25; 222 -> 175; 223 -> 147
            224 -> 227; 225 -> 252; 226 -> 71; 227 -> 55; 228 -> 145; 229 -> 7; 230 -> 1; 231 -> 62
            232 -> 162; 233 -> 5; 234 -> 163; 235 -> 46; 236 -> 54; 237 -> 143; 238 -> 34; 239 -> 153
            240 -> 42; 241 -> 119; 242 -> 123; 243 -> 152; 244 -> 192; 245 -> 202; 246 -> 193; 247 -> 126
            248 -> 204; 249 -> 104; 250 -> 94; 251 -> 137; 252 -> 156; 253 -> 225; 254 -> 191
            else -> 0
        }
    }

    /**
     * The class init block runs after the entries map is created, so the loops started here always
     * find a ready map.
     */
    init {
        val key = 97455617370393L.toInt()
        WireLog.logger().debug {
            decode(1485547380 - 9949, 1485547380 - 6324, key) + trackStats +
                decode(1485547380 - 9952, 1485547380 - 704, key) + autoCheck +
                decode(1485547380 - 9951, 1485547380 + 9715, key) + timeout?.let { Formats.formatDuration(it) } +
                decode(1485547380 - 9954, -1485547380 - 9124, key) + fallbackTimeout?.let { Formats.formatDuration(it) } +
                decode(1485547380 - 9953, -1485547380 - -3389, key) + sizeLimit
        }
        // Only logs; no entry is removed when the registry's lifetime ends.
        lifetime.onTermination {
            WireLog.logger().info(decode(700962360 - 21462, -700962360 - -3205, 48394990545825L.toInt()))
        }
        if (autoCheck) {
            // Fails fast before the expiry loop starts if no timeout was given.
            requireTimeout()
            lifetime.launch(Dispatchers.IO) { runExpireLoop(lifetime) }
        }

        if (trackStats) {
            // The size loop runs whenever trackStats is on, independently of autoCheck and of
            // whether a timeout is set.
            lifetime.launch(Dispatchers.IO) {
                runEnforceLoop(lifetime)
            }
        }
    }

    private suspend fun runExpireLoop(lifetime: Lifetime, delay: Duration = checkInterval()) {
        val key = 136541458855280L.toInt()
        runPeriodic(lifetime, delay, decode(-153482970 - 60522, -153482970 - 65050, key)) { expireAll() }
    }

    private suspend fun runEnforceLoop(lifetime: Lifetime, delay: Duration = checkInterval()) {
        val key = 137861015508818L.toInt()
        runPeriodic(lifetime, delay, decode(-1155250980 - -14781, 1155250980 + 549, key)) { enforceSizeLimits() }
    }

    /**
     * action runs first and delay comes after, so the first check happens as soon as the loop
     * starts.
     */
    private suspend fun runPeriodic(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
        val key = 129488317297312L.toInt()
        WireLog.logger().info(
            decode(651680040 + 33346, 651680040 + 31400, key) + moniker +
                decode(651680040 + 33345, 651680040 + 17993, key) + delay
        )
        // Stops once either the registry's lifetime ends or the coroutine is cancelled.
        while (lifetime.isAlive && coroutineContext.isActive) {
            try {
                action()
            } catch (e: CancellationException) {
                // kotlinx cancellation uses this same exception type on the JVM, so rethrowing it
                // lets cancellation end the loop.
                throw e
            } catch (error: Throwable) {
                // Any other failure is logged with its stack trace, and the loop keeps going on
                // the next interval.
                WireLog.logger().error(
                    decode(651680040 + 33344, -651680040 - 31070, key) + moniker +
                        decode(651680040 + 33343, -651680040 - 40681, key) + error.message,
                    error
                )
            }
            delay(delay)
        }
    }
}
