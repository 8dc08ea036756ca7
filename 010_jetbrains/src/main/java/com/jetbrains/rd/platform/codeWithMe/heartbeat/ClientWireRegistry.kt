/*
 * Keeps a concurrent map from ClientId to WireEntry and decides when entries should be closed,
 * either because their last check-in is older than a configured maximum delay or because their
 * session transport has buffered more bytes than a threshold. Entries come in through register or
 * getOrCreate, and registration is tied to the connection lifetime, so the map entry goes away
 * when that lifetime ends. Lookups (find, require, contains, findSession) only read the map, while
 * closeEntry removes an entry and later clears its lastCheckIn on the EDT. The constructor flags
 * decide which of two background loops run on Dispatchers.IO until the registry lifetime ends. Log
 * text is rebuilt at run time by decode from a packed string table held in the companion.
 */
package com.jetbrains.rd.platform.codeWithMe.heartbeat

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.ArgPacker
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings as ClientSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import org.jetbrains.annotations.TestOnly
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay

/**
 * Constructor overrides replace settings values. A null maxExpiryDurationOverride leaves no
 * maximum delay at all: isExpired then always answers false and getMaxDelay throws. Null interval
 * and threshold overrides fall back to ClientSettings instead.
 */
class ClientWireRegistry(
  internal val lifetime: Lifetime,
  miniDumpsOnLeakedSessions: Boolean = true,
  debugEntryLifetimes: Boolean = false,
  maxExpiryDurationOverride: Duration? = null,
  maxCheckInIntervalOverride: Duration? = null,
  expirationThresholdOverride: Long? = null,
) {
  /**
   * Shared by every instance: the packed table, a cache of decoded strings that fills on demand,
   * and a date formatter whose pattern is itself decoded.
   */
  companion object {
    // Packed string table; entries are decoded on first use by decode()
    private val encodedStrings: Array<String?> = unpackStrings()
    /**
     * Cache slots run parallel to encodedStrings, both sized 82; decode fills a slot the first
     * time its index is asked for and returns the cached string after that.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls(82)
    /**
     * Declared after both tables because companion properties initialize in order and decode reads
     * them; moving this line above them would hit uninitialized arrays.
     */
    private val dateFormatter: DateTimeFormatter =
      DateTimeFormatter.ofPattern(decode(-1405594680 - -28240, -1405594680 - -26878, 16670173630519L.toInt()))

    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(82)
      // The first call returns the next free slot, and that value is the start index for the
      // second call, so the two blobs land back to back in one table.
      val count = unpackBlob("", 8, 56, table, 0)
      unpackBlob("", 26, 73, table, count)
      return table
    }

    // Each segment is followed by a char holding the length of the next one
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Walks the blob one segment at a time. Each segment's chars are XORed with key combined
      // with one of seven masks chosen by position modulo 7, and the result is interned into the
      // next slot of table. The char right after a segment gives the length of the next one.
      // Returns the next free slot index, which equals start when nothing was added.
      var count = start
      if (blob.isEmpty()) return count
      var length = firstLength
      var position = 0
      while (true) {
        val chars = blob.substring(position, position + length).toCharArray()
        var i = 0
        do {
          val mask = when (i % 7) {
            0 -> 67
            1 -> 104
            2 -> 120
            3 -> 121
            4 -> 52
            5 -> 54
            else -> 111
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
          i++
        } while (i < chars.size)
        table[count++] = String(chars).intern()
        position += length
        // Stops once the read position reaches or passes the end of the blob, so the last segment
        // has no trailing length char.
        if (position >= blob.length) return count
        length = blob[position].code
        position++
      }
    }

    /**
     * Maps tableKey and seed to a table index, then turns the stored chars into text using two
     * rolling byte keys, one for even positions and one for odd positions, and caches the result.
     * The masked index must fall within 0..81 or the array access throws. A missing table entry
     * returns an empty string, and that result is not cached.
     */
    private fun decode(tableKey: Int, charKey: Int, seed: Int): String {
      val index = (tableKey xor seed xor 0xffffd27e.toInt()) and 0xffff
      var decoded = decodedStrings[index]
      if (decoded == null) {
        val chars = (encodedStrings[index] ?: return "").toCharArray()
        // The low byte of the first stored char selects a shift from a fixed lookup, and the same
        // shift is subtracted from both starting keys.
        val shift = when (chars[0].code and 0xff) {
          0 -> 242; 1 -> 52; 2 -> 198; 3 -> 243; 4 -> 22; 5 -> 219; 6 -> 101; 7 -> 58; 8 -> 79; 9 -> 99
          10 -> 142; 11 -> 240; 12 -> 10; 13 -> 252; 14 -> 194; 15 -> 159; 16 -> 136; 17 -> 169; 18 -> 226; 19 -> 213
          20 -> 122; 21 -> 36; 22 -> 38; 23 -> 20; 24 -> 163; 25 -> 183; 26 -> 73; 27 -> 3; 28 -> 59; 29 -> 151
          30 -> 207; 31 -> 227; 32 -> 174; 33 -> 69; 34 -> 32; 35 -> 127; 36 -> 96; 37 -> 133; 38 -> 255; 39 -> 138
          40 -> 2; 41 -> 251; 42 -> 19; 43 -> 111; 44 -> 102; 45 -> 224; 46 -> 193; 47 -> 17; 48 -> 78; 49 -> 214
          50 -> 44; 51 -> 132; 52 -> 235; 53 -> 90; 54 -> 131; 55 -> 164; 56 -> 103; 57 -> 238; 58 -> 97; 59 -> 236
          60 -> 70; 61 -> 85; 62 -> 172; 63 -> 55; 64 -> 114; 65 -> 216; 66 -> 110; 67 -> 175; 68 -> 116; 69 -> 190
          70 -> 180; 71 -> 158; 72 -> 203; 73 -> 197; 74 -> 100; 75 -> 75; 76 -> 244; 77 -> 178; 78 -> 145; 79 -> 201
          80 -> 49; 81 -> 250; 82 -> 249; 83 -> 182; 84 -> 237; 85 -> 247; 86 -> 107; 87 -> 14; 88 -> 5; 89 -> 167
          90 -> 181; 91 -> 50; 92 -> 135; 93 -> 24; 94 -> 95; 95 -> 140; 96 -> 65; 97 -> 92; 98 -> 117; 99 -> 8
          100 -> 209; 101 -> 89; 102 -> 202; 103 -> 21; 104 -> 68; 105 -> 166; 106 -> 37; 107 -> 91; 108 -> 31; 109 -> 215
          110 -> 72; 111 -> 128; 112 -> 162; 113 -> 171; 114 -> 1; 115 -> 93; 116 -> 80; 117 -> 118; 118 -> 192; 119 -> 34
          120 -> 74; 121 -> 82; 122 -> 83; 123 -> 220; 124 -> 160; 125 -> 62; 126 -> 222; 127 -> 143; 128 -> 153; 129 -> 81
          130 -> 189; 131 -> 228; 132 -> 165; 133 -> 29; 134 -> 196; 135 -> 48; 136 -> 254; 137 -> 84; 138 -> 121; 139 -> 188
          140 -> 77; 141 -> 23; 142 -> 40; 143 -> 105; 144 -> 88; 145 -> 241; 146 -> 141; 147 -> 191; 148 -> 112; 149 -> 253
          150 -> 108; 151 -> 54; 152 -> 119; 153 -> 86; 154 -> 195; 155 -> 4; 156 -> 144; 157 -> 234; 158 -> 218; 159 -> 125
          160 -> 230; 161 -> 208; 162 -> 157; 163 -> 200; 164 -> 115; 165 -> 25; 166 -> 245; 167 -> 130; 168 -> 12; 169 -> 233
          170 -> 42; 171 -> 147; 172 -> 150; 173 -> 239; 174 -> 161; 175 -> 53; 176 -> 106; 177 -> 232; 178 -> 137; 179 -> 156
          180 -> 15; 181 -> 13; 182 -> 11; 183 -> 204; 184 -> 87; 185 -> 184; 186 -> 113; 187 -> 16; 188 -> 129; 189 -> 187
          190 -> 30; 191 -> 199; 192 -> 64; 193 -> 63; 194 -> 41; 195 -> 223; 196 -> 120; 197 -> 71; 198 -> 211; 199 -> 39
          200 -> 170; 201 -> 152; 202 -> 134; 203 -> 51; 204 -> 57; 205 -> 212; 206 -> 56; 207 -> 217; 208 -> 9; 209 -> 177
          210 -> 154; 211 -> 98; 212 -> 76; 213 -> 33; 214 -> 7; 215 -> 229; 216 -> 35; 217 -> 104; 218 -> 6; 219 -> 26
          220 -> 168; 221 -> 45; 222 -> 139; 223 -> 46; 224 -> 43; 225 -> 248; 226 -> 149; 227 -> 0; 228 -> 124; 229 -> 28
          230 -> 66; 231 -> 60; 232 -> 221; 233 -> 155; 234 -> 246; 235 -> 179; 236 -> 146; 237 -> 94; 238 -> 126; 239 -> 206
          240 -> 47; 241 -> 186; 242 -> 27; 243 -> 231; 244 -> 225; 245 -> 176; 246 -> 173; 247 -> 205; 248 -> 67; 249 -> 185
          250 -> 61; 251 -> 123; 252 -> 148; 253 -> 109; 254 -> 18
          else -> 210
        }
        // The low byte of charKey xor seed starts the even key and the next byte starts the odd
        // key. Subtracting shift can go negative, so 256 is added back; for example, a low byte of
        // 10 with a shift of 30 gives -20, which becomes 236.
        val mixed = charKey xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // After each char is unmasked, its key is rotated right by three bits within one byte and
        // XORed with the char just produced. Every output char therefore depends on the earlier
        // chars of the same parity, so decoding must run from index 0 upward.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The cache write is unsynchronized; callers decoding the same slot at the same time each
        // compute the same interned string and store it.
        decoded = String(chars).intern()
        decodedStrings[index] = decoded
      }
      return decoded
    }
  }

  /**
   * Turns on the buffered-bytes check loop that init starts.
   */
  private val dumpLeakedSessions: Boolean = miniDumpsOnLeakedSessions
  /**
   * Turns on the check-in expiry loop that init starts; that loop needs maxDelay to be set.
   */
  private val logEntryLifetimes: Boolean = debugEntryLifetimes
  /**
   * Longest allowed time since lastCheckIn before isExpired reports true; unlike the other two
   * overrides, it has no settings fallback.
   */
  private val maxDelay: Duration? = maxExpiryDurationOverride
  /**
   * Pause between loop passes; getMinDelay falls back to ClientSettings.maxCheckInInterval when
   * this is null.
   */
  private val minDelay: Duration? = maxCheckInIntervalOverride
  /**
   * Despite the name, checkExpiry compares this value against the transport's bufferedBytes and
   * prints it as bytes; null falls back to ClientSettings.expirationThreshold.
   */
  private val expiryMillis: Long? = expirationThresholdOverride
  /**
   * Keyed by ClientId. register rejects a second entry for the same key, and ConcurrentHashMap
   * lets the loops iterate while other threads add or remove entries.
   */
  private val entries: ConcurrentHashMap<ClientId, WireEntry> = ConcurrentHashMap()

  /**
   * Logs the effective configuration lazily at debug level and adds a termination log on the
   * registry lifetime. It then starts the enabled loops, each launched on Dispatchers.IO under
   * that lifetime so they end with it.
   */
  init {
    val seed = 58513856342871L
    HeartbeatLogger.logger.debug {
      decode(778162590 - (-10122).toChar().code, -778031520 + -(-6073).toChar().code, seed.toInt()) + dumpLeakedSessions +
        decode(778162590 - (-10125).toChar().code, 778031520 + (-2170).toChar().code, seed.toInt()) + logEntryLifetimes +
        decode(778162590 - (-10124).toChar().code, -778031520 + -(-15334).toChar().code, seed.toInt()) +
        maxDelay?.let { Formats.formatDuration(it) } +
        decode(778162590 - (-10127).toChar().code, 778031520 + (-20341).toChar().code, seed.toInt()) +
        minDelay?.let { Formats.formatDuration(it) } +
        decode(778162590 - (-10126).toChar().code, 778031520 + (-18551).toChar().code, seed.toInt()) + expiryMillis
    }
    lifetime.onTermination {
      HeartbeatLogger.logger.info(decode(-357821100 + -(-19985).toChar().code, -357952170 - -(-2706).toChar().code,
                                         133286077968727L.toInt()))
    }
    if (logEntryLifetimes) {
      // fails early when no expiry duration is configured
      getMaxDelay()
      // This loop closes entries whose last check-in is older than maxDelay.
      lifetime.launch(Dispatchers.IO) { runExpiryLoop(lifetime, getMinDelay()) }
    }
    if (dumpLeakedSessions) {
      // This loop closes entries whose transport buffers too many bytes, whatever their check-in
      // age; entries with no check-in are skipped.
      lifetime.launch(Dispatchers.IO) { scheduleWithDelay(lifetime, getMinDelay()) }
    }
  }

  fun getSize(): Int =
    entries.size

  /**
   * Logs every lookup at info level together with its result.
   */
  fun contains(clientId: ClientId): Boolean {
    val seed = 82969177607809L
    val found = entries.containsKey(clientId)
    HeartbeatLogger.logger.info(decode(1000588380 + 22682, -1000588380 + -(-24227).toChar().code, seed.toInt()) + clientId.value +
                                decode(1000588380 + 22681, -1000588380 - 26616, seed.toInt()) + found)
    return found
  }

  /**
   * Same lookup as find, but throws IllegalStateException through error, naming the client, when
   * no entry exists; disconnect and isExpiredById rely on it to fail loudly.
   */
  fun require(clientId: ClientId): WireEntry {
    val seed = 80375608888639L
    return find(clientId) ?: error(decode(409069470 + 14255, -409069470 - 18854, seed.toInt()) + clientId.value +
                                   decode(409069470 + 14254, -409069470 + -(-31826).toChar().code, seed.toInt()))
  }

  fun find(clientId: ClientId): WireEntry? {
    val seed = 98281324461680L
    val entry = entries[clientId]
    HeartbeatLogger.logger.info(decode(412215150 - 31598, 412215150 - 31032, seed.toInt()) + clientId.value +
                                decode(412215150 - 31597, -412215150 - -(-14426).toChar().code, seed.toInt()) + entry)
    return entry
  }

  /**
   * Returns a new list built from a filtered copy of the map, so callers can keep it while entries
   * change; the predicate runs once per entry that the weakly consistent iteration visits.
   */
  fun filter(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> {
    val filtered: Map<ClientId, WireEntry> = entries.filter { (cid, entry) -> filter(cid, entry) }
    return filtered.values.toList()
  }

  /**
   * Returns null in two separate cases, no registered entry or a transport without info, and logs
   * which one happened; only a registered entry whose transport has info yields a value.
   */
  fun findSession(clientId: ClientId): TransportInfo? {
    val seed = 89089944940905L
    HeartbeatLogger.logger.info(decode(561634950 + (-15232).toChar().code, 561634950 + (-19724).toChar().code, seed.toInt()) +
                                clientId.value)
    val entry = find(clientId)
    if (entry == null) {
      HeartbeatLogger.logger.info(decode(561634950 + (-15233).toChar().code, 561766020 - (-7869).toChar().code, seed.toInt()) +
                                  clientId.value +
                                  decode(561634950 + (-15234).toChar().code, 561634950 + (-8969).toChar().code, seed.toInt()))
      return null
    }
    val session = entry.session
    val info = session.transport.info
    if (info == null) {
      HeartbeatLogger.logger.info(decode(561634950 + (-15235).toChar().code, -561766020 - -(-872).toChar().code, seed.toInt()) +
                                  session.transport.name)
      return null
    }
    HeartbeatLogger.logger.info(decode(561634950 + (-15236).toChar().code, -561766020 - -(-2836).toChar().code, seed.toInt()) +
                                clientId.value)
    return info
  }

  /**
   * Synchronized, so concurrent getOrCreate calls for the same id run one after another, and a
   * later call finds the entry an earlier one registered. creator runs while the lock is held.
   * Direct register calls from elsewhere do not take this lock, but putIfAbsent still rejects a
   * duplicate.
   */
  @Synchronized
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    val existing = find(clientId)
    if (existing != null) return existing
    val newEntry = creator()
    register(clientId, newEntry)
    return newEntry
  }

  /**
   * Snapshot of the current values; later registrations or removals do not change the returned
   * list.
   */
  fun getAll(): List<WireEntry> =
    entries.values.toList()

  /**
   * Ties the map entry to the connection lifetime of the entry's session. bracketIfAlive runs the
   * first block only while that lifetime is alive and runs the second block when it terminates, so
   * a connection that ends removes its key without any explicit call.
   */
  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val seed = 68004179949668L
    val label = wireEntry.session.transport.label
    HeartbeatLogger.logger.info(decode(-1962773250 - -29957, 1962773250 - 31051, seed.toInt()) + label +
                                decode(-1962773250 - -29954, 1962773250 - (-31482).toChar().code, seed.toInt()) + clientId.value +
                                decode(-1962773250 - -29955, -1962773250 - -19267, seed.toInt()))
    wireEntry.session.connection.lifetime.bracketIfAlive(
      {
        // putIfAbsent makes the duplicate check and the insert a single atomic step. A second
        // register for the same id throws IllegalStateException naming the previous entry's
        // transport label and leaves the existing entry in place.
        val previous = entries.putIfAbsent(clientId, wireEntry)
        if (previous != null) {
          throw IllegalStateException(decode(693229230 + 32455, 693229230 + 27002, 64939212244806L.toInt()) + clientId.value +
                                      decode(693229230 + 32456, -693229230 + -(-26190).toChar().code, 64939212244806L.toInt()) +
                                      previous.session.transport.label +
                                      decode(693229230 + 32457, 693229230 + (-32605).toChar().code, 64939212244806L.toInt()))
        }
      },
      {
        // Runs when the connection lifetime terminates and removes whatever entry is stored under
        // this ClientId at that moment.
        entries.remove(clientId)
        HeartbeatLogger.logger.info(decode(394389630 - 13170, -394389630 - -19835, 117097593988990L.toInt()) + clientId.value +
                                    decode(394389630 - 13102, -394389630 - -533, 117097593988990L.toInt()))
      }
    )
    // This completion log is written even when the connection lifetime had already ended and
    // nothing was added.
    HeartbeatLogger.logger.info(decode(-1962773250 - -29960, 1962773250 - 14155, seed.toInt()) + label +
                                decode(-1962773250 - -29961, 1962773250 - 5723, seed.toInt()) + clientId.value +
                                decode(-1962773250 - -29958, -1962773250 - -19331, seed.toInt()))
  }

  /**
   * Unlike remove, an unknown id makes require throw instead of doing nothing.
   */
  fun disconnect(id: ClientId) {
    val seed = 67902910035909L
    HeartbeatLogger.logger.info(decode(522969300 - (-17616).toChar().code, -522969300 - -(-12872).toChar().code, seed.toInt()) +
                                id.value)
    closeEntry(require(id))
  }

  /**
   * Removes the map entry keyed by the session transport's id rather than by a caller-supplied
   * ClientId. It then clears lastCheckIn of the removed entry on the EDT under ModalityState.any,
   * so the clear also runs while a modal dialog is open. If nothing was removed, the launched
   * block does nothing. The clear is asynchronous, so code running right after this call may still
   * see the old lastCheckIn.
   */
  private fun closeEntry(wireEntry: WireEntry) {
    val seed = 71767335150766L
    val session = wireEntry.session
    val removed = entries.remove(session.transport.id)
    HeartbeatLogger.logger.info(decode(1568383620 - 11156, -1568383620 - -12033, seed.toInt()) + session.transport.label +
                                decode(1568383620 - 11155, 1568383620 - (-28771).toChar().code, seed.toInt()) +
                                wireEntry.session.transport.id.value)
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      removed?.lastCheckIn = null
    }
  }

  /**
   * Lenient form of disconnect: logs whether an entry was found and closes it only when one is
   * present.
   */
  fun remove(clientId: ClientId) {
    val seed = 10041313973403L
    HeartbeatLogger.logger.info(decode(319548660 + 6610, -319548660 - 18407, seed.toInt()) + clientId.value)
    val wire = find(clientId)
    HeartbeatLogger.logger.info(decode(319548660 + 6645, -319548660 - 15348, seed.toInt()) + clientId.value +
                                decode(319548660 + 6605, -319548660 - 6686, seed.toInt()) + (wire != null))
    if (wire != null) {
      closeEntry(wire)
    }
  }

  /**
   * Unlike remove, this leaves the entry in the map and only clears its check-in through
   * unregister; an unknown id is ignored.
   */
  fun dispose(id: ClientId) {
    val wire = find(id) ?: return
    unregister(wire)
  }

  /**
   * Clearing lastCheckIn makes isExpired return false and makes checkExpiry skip the entry, so
   * both loops leave it alone until refreshExpiry sets a timestamp again.
   */
  fun unregister(wireEntry: WireEntry) {
    val seed = 90121283159737L
    HeartbeatLogger.logger.info(decode(15597330 + 5591, 15597330 + 18714, seed.toInt()) + wireEntry.session.transport.label +
                                decode(15597330 + 5610, 15597330 + 27338, seed.toInt()))
    wireEntry.lastCheckIn = null
  }

  /**
   * Despite the name, a found entry gets its check-in refreshed rather than removed; an unknown id
   * is only logged.
   */
  fun closeClient(id: ClientId) {
    val seed = 125989225442350L
    HeartbeatLogger.logger.info(decode(-654825720 - -(-10387).toChar().code, 654825720 - (-24256).toChar().code, seed.toInt()) +
                                id.value +
                                decode(-654825720 - -(-10386).toChar().code, 654825720 - (-29922).toChar().code, seed.toInt()))
    val entry = find(id)
    if (entry == null) {
      HeartbeatLogger.logger.info(decode(-654825720 - -(-10412).toChar().code, 654825720 - (-22197).toChar().code, seed.toInt()) +
                                  id.value +
                                  decode(-654825720 - -(-10385).toChar().code, 654825720 - (-32699).toChar().code, seed.toInt()))
      return
    }
    refreshExpiry(entry)
  }

  /**
   * Stores the current time as the entry's lastCheckIn, which restarts its expiry window in
   * isExpired.
   */
  fun refreshExpiry(wireEntry: WireEntry) {
    val seed = 23221436889670L
    // the check-in timestamp comes from a reflectively resolved call
    val args = ArgPacker.packArgs()
    val method = ArgPacker.resolveMethod(4291912771502952454L, seed)
    // The result is cast to Long and used as epoch milliseconds; for the log it is formatted in
    // the system default zone.
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    HeartbeatLogger.logger.info(decode(1451338110 - (-16019).toChar().code, 1451338110 - (-428).toChar().code, seed.toInt()) +
                                wireEntry.session.transport.label +
                                decode(1451338110 - (-16020).toChar().code, 1451338110 - (-11201).toChar().code, seed.toInt()) +
                                dateFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now)) +
                                decode(1451338110 - (-16021).toChar().code, 1451338110 - (-839).toChar().code, seed.toInt()) + now)
    wireEntry.lastCheckIn = now
  }

  /**
   * Iterating ConcurrentHashMap values while expireIfStale removes entries throws no
   * ConcurrentModificationException; entries added during the pass may or may not be visited.
   */
  fun expireAllEntries() {
    val seed = 136215437151474L
    HeartbeatLogger.logger.debug {
      decode(-549314370 + -(-15862).toChar().code, -549314370 + -(-5489).toChar().code, seed.toInt()) + entries.size
    }
    entries.values.forEach { expireIfStale(it) }
  }

  /**
   * Same iteration as expireAllEntries, but it applies the buffered-bytes check instead of the
   * check-in age.
   */
  private fun checkAllEntries() {
    val seed = 114157586834983L
    HeartbeatLogger.logger.debug { decode(-1651088790 - -20985, -1651088790 - -12776, seed.toInt()) + entries.size }
    entries.values.forEach { checkExpiry(it) }
  }

  /**
   * Throws through require for an unknown id instead of returning false.
   */
  private fun isExpiredById(id: ClientId): Boolean =
    isExpired(require(id))

  @TestOnly
  fun isExpiredForTest(clientId: ClientId): Boolean =
    isExpiredById(clientId)

  /**
   * Returns false when no maxDelay is set or the entry has no check-in; otherwise it compares now
   * with lastCheckIn plus maxDelay in milliseconds. Example: a lastCheckIn of 1_000_000 and a 60 s
   * maxDelay give a deadline of 1_060_000. At now 1_030_000, the remaining 30 000 ms is logged as
   * 30 seconds and 0 minutes, and the entry is kept.
   */
  private fun isExpired(wireEntry: WireEntry): Boolean {
    val seed = 49652462747469L
    val label = wireEntry.session.transport.label
    HeartbeatLogger.logger.debug {
      decode(1654234470 - (-4023).toChar().code, 1654234470 - (-21618).toChar().code, seed.toInt()) + label +
        decode(1654234470 - (-4009).toChar().code, 1654234470 - (-19922).toChar().code, seed.toInt())
    }
    if (maxDelay == null) {
      HeartbeatLogger.logger.debug {
        decode(1654234470 - (-4023).toChar().code, 1654234470 - (-21618).toChar().code, seed.toInt()) + label +
          decode(1654234470 - (-4008).toChar().code, -1654234470 - -(-9092).toChar().code, seed.toInt())
      }
      return false
    }
    val lastCheckIn = wireEntry.lastCheckIn
    if (lastCheckIn == null) {
      HeartbeatLogger.logger.info(decode(1654234470 - (-4023).toChar().code, 1654234470 - (-21618).toChar().code, seed.toInt()) +
                                  label +
                                  decode(1654234470 - (-4007).toChar().code, -1654234470 - -(-23790).toChar().code, seed.toInt()))
      return false
    }
    // getMaxDelay cannot throw here because the null case already returned above.
    val deadline = lastCheckIn + getMaxDelay().toMillis()
    val args = ArgPacker.packArgs()
    val method = ArgPacker.resolveMethod(9116648882048931085L, seed)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // The comparison is strict, so at exactly the deadline the entry counts as expired.
    if (now < deadline) {
      // Integer division truncates, so 59 999 ms remaining is logged as 59 seconds and 0 minutes.
      val seconds = (deadline - now) / 1000
      val minutes = seconds / 60
      HeartbeatLogger.logger.debug {
        decode(1654234470 - (-4023).toChar().code, 1654234470 - (-21618).toChar().code, seed.toInt()) + label +
          decode(1654234470 - (-4006).toChar().code, -1654234470 - -(-7050).toChar().code, seed.toInt()) + seconds +
          decode(1654234470 - (-4109).toChar().code, 1654234470 - (-4138).toChar().code, seed.toInt()) + minutes +
          decode(1654234470 - (-4108).toChar().code, -1654234470 - -(-14141).toChar().code, seed.toInt())
      }
      return false
    }
    HeartbeatLogger.logger.info(decode(1654234470 - (-4023).toChar().code, 1654234470 - (-21618).toChar().code, seed.toInt()) +
                                label +
                                decode(1654234470 - (-4107).toChar().code, -1654234470 - -(-4928).toChar().code, seed.toInt()) +
                                wireEntry)
    return true
  }

  /**
   * Closes the entry only when isExpired says so, and logs the maximum delay that was exceeded.
   */
  private fun expireIfStale(wireEntry: WireEntry) {
    val seed = 138557300225856L
    val label = wireEntry.session.transport.label
    HeartbeatLogger.logger.debug {
      decode(-1655283030 - -(-32152).toChar().code, -1655283030 - -22003, seed.toInt()) + label +
        decode(-1655283030 - -(-32151).toChar().code, -1655283030 - -29042, seed.toInt())
    }
    if (!isExpired(wireEntry)) {
      HeartbeatLogger.logger.debug {
        decode(-1655283030 - -(-32154).toChar().code, -1655283030 - -22315, seed.toInt()) + label +
          decode(-1655283030 - -(-32153).toChar().code, -1655283030 - -(-28969).toChar().code, seed.toInt())
      }
      return
    }
    HeartbeatLogger.logger.info(decode(-1655283030 - -(-32154).toChar().code, -1655283030 - -22315, seed.toInt()) + label +
                                decode(-1655283030 - -(-32156).toChar().code, 1655283030 - 25489, seed.toInt()) +
                                Formats.formatDuration(getMaxDelay()) +
                                decode(-1655283030 - -(-32155).toChar().code, -1655283030 - -9115, seed.toInt()))
    closeEntry(wireEntry)
  }

  /**
   * Skips entries with no check-in, keeps entries whose transport bufferedBytes is at or below the
   * threshold, and closes the rest. Example: with a threshold of 104857600, an entry buffering
   * 209715200 bytes is logged as 200 MB against 100 MB and closed, while one buffering exactly
   * 104857600 is kept.
   */
  private fun checkExpiry(wireEntry: WireEntry) {
    val seed = 102915096790907L
    val label = wireEntry.session.transport.label
    HeartbeatLogger.logger.debug {
      decode(909494730 + (-13471).toChar().code, 909625800 - (-38).toChar().code, seed.toInt()) + label +
        decode(909494730 + (-13459).toChar().code, 909494730 + (-4106).toChar().code, seed.toInt())
    }
    if (wireEntry.lastCheckIn == null) {
      HeartbeatLogger.logger.debug {
        decode(909494730 + (-13471).toChar().code, 909625800 - (-38).toChar().code, seed.toInt()) + label +
          decode(909494730 + (-13460).toChar().code, 909625800 - (-11474).toChar().code, seed.toInt())
      }
      return
    }
    val bytes = wireEntry.session.transport.bufferedBytes
    if (bytes <= getExpiryMillis()) {
      HeartbeatLogger.logger.debug {
        decode(909494730 + (-13471).toChar().code, 909625800 - (-38).toChar().code, seed.toInt()) + label +
          decode(909494730 + (-13465).toChar().code, 909625800 - (-11323).toChar().code, seed.toInt()) + formatBytes(bytes) +
          decode(909494730 + (-13466).toChar().code, 909625800 - (-11481).toChar().code, seed.toInt()) +
          formatBytes(getExpiryMillis())
      }
      return
    }
    HeartbeatLogger.logger.info(decode(909494730 + (-13471).toChar().code, 909625800 - (-38).toChar().code, seed.toInt()) + label +
                                decode(909494730 + (-13463).toChar().code, -909494730 + -(-11993).toChar().code, seed.toInt()) +
                                formatBytes(bytes) +
                                decode(909494730 + (-13464).toChar().code, 909494730 + (-14709).toChar().code, seed.toInt()) +
                                formatBytes(getExpiryMillis()))
    closeEntry(wireEntry)
  }

  /**
   * The override wins; otherwise the settings interval, a Kotlin Duration, is converted to
   * java.time.Duration for the coroutine delay.
   */
  private fun getMinDelay(): Duration =
    minDelay ?: ClientSettings.maxCheckInInterval().value.toJavaDuration()

  /** Throws when no expiry duration was configured. */
  internal fun getMaxDelay(): Duration {
    val seed = 100857499406813L
    return maxDelay ?: error(decode(1217640300 - (-19513).toChar().code, -1217640300 - -27689, seed.toInt()))
  }

  /**
   * checkExpiry uses this as a byte count; the override wins over the settings value.
   */
  private fun getExpiryMillis(): Long =
    expiryMillis ?: ClientSettings.expirationThreshold().value

  /**
   * Two integer divisions truncate toward zero, so 1 572 864 bytes gives 1, not 1.5.
   */
  private fun toMegabytes(bytes: Long): Long =
    bytes / 1024 / 1024

  /**
   * Builds the log form: the raw byte count, then decoded text, then the truncated megabyte count.
   */
  private fun formatBytes(bytesSize: Long): String {
    val seed = 64623823578684L
    val megabytes = toMegabytes(bytesSize)
    return "$bytesSize${decode(-1745590260 + -(-19452).toChar().code, -1745590260 - 30626, seed.toInt())}$megabytes" +
           decode(-1745590260 + -(-19453).toChar().code, -1745590260 + -(-26163).toChar().code, seed.toInt())
  }

  /**
   * The default argument is evaluated on each call, so it picks up the settings value at call
   * time; init passes the delay explicitly anyway.
   */
  private suspend fun runExpiryLoop(lifetime: Lifetime, delay: Duration = getMinDelay()) {
    repeatWhileAlive(lifetime, delay, decode(1604821080 - 27830, 1604821080 - (-30314).toChar().code, 67811633848735L.toInt())) {
      expireAllEntries()
    }
  }

  /**
   * Internal and suspending, so it can be run directly with a chosen delay and not only from init.
   */
  internal suspend fun scheduleWithDelay(lifetime: Lifetime, delay: Duration = getMinDelay()) {
    repeatWhileAlive(lifetime, delay, decode(407365560 - 32570, 407365560 - 27090, 112914282887748L.toInt())) {
      checkAllEntries()
    }
  }

  /**
   * Runs action and then waits delay, repeating while the lifetime is alive and the coroutine is
   * active. The first pass runs immediately, and a termination during the wait ends the loop at
   * the next check or by cancelling delay.
   */
  private suspend fun repeatWhileAlive(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val seed = 7231544513321L
    HeartbeatLogger.logger.info(decode(1180416420 - 14482, 1180416420 - 13436, seed.toInt()) + moniker +
                                decode(1180416420 - 14483, 1180416420 - 12404, seed.toInt()) + delay)
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (t: Throwable) {
        HeartbeatLogger.logger.error(decode(1180416420 - 14484, 1180416420 - 3676, seed.toInt()) + moniker +
                                     decode(1180416420 - 14469, 1180416420 - 9551, seed.toInt()) + t.message, t)
      }
      delay(delay)
    }
  }
}
