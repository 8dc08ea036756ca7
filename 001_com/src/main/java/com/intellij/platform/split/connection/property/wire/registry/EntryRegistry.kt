/*
 * Keeps one WireEntry per ClientId in a concurrent map and can run background jobs that drop
 * entries whose timestamp is older than maxAge or whose session is larger than a byte limit.
 * Entries come in through put or getOrCreate, which also tie their removal to the entry's protocol
 * lifetime. remove, unregister, expiry and the size check all go through removeEntry, which closes
 * the wire on the EDT. updateTimestamp sets an entry's timestamp and disposeEntry clears it; both
 * background checks skip entries with no timestamp. Log and error texts come from an encrypted
 * string table in the companion, decoded on first use and cached.
 */
package com.intellij.platform.split.connection.property.wire.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.creators.ConnectionHandle
import com.intellij.platform.split.connection.settings.defaults.limits.ConnectionLimits
import com.jetbrains.codeWithMe.model.ReflectionHelper
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

/**
 * verbose turns on the periodic expiry job and requires maxAge, preload turns on the periodic size
 * job, idleTimeout sets the period of both jobs, and maxBytes sets the size limit. Null values
 * fall back to ConnectionLimits defaults or disable the related check.
 */
class EntryRegistry(
  private val lifetime: Lifetime,
  private val preload: Boolean = true,
  private val verbose: Boolean = false,
  private val maxAge: Duration? = null,
  private val idleTimeout: Duration? = null,
  private val maxBytes: Long? = null,
) {
  companion object {
    /**
     * Kotlin initializes companion properties in textual order. This table and decodedStrings must
     * therefore stay above dateFormatter, whose initializer already calls decode and reads both
     * arrays.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()

    /**
     * Cache of decoded texts, filled lazily by decode. It has the same slot count as the encrypted
     * table, so a slot indexes both arrays.
     */
    private val decodedStrings = arrayOfNulls<String>(82)

    /**
     * Pattern used by updateTimestamp to render epoch milliseconds for logging. It gets a zone
     * attached per call, because the formatter itself has none.
     */
    private val dateFormatter = DateTimeFormatter.ofPattern(decode(593978451, 593972820, 99317417711660L.toInt()))

    // Each blob is a run of chunks, every chunk after the first prefixed by its length.
    private fun unpackStrings(): Array<String?> {
      // count is shared by both unpack calls, so the second blob's chunks continue in the slots
      // after the first blob's.
      val strings = arrayOfNulls<String>(82)
      var count = 0

      // blobKey is the same for every chunk of one blob. The position-dependent mask restarts at
      // zero for each chunk, because i counts within the current chunk only.
      fun unpack(blob: String, firstLength: Int, blobKey: Int) {
        var length = firstLength
        var offset = 0
        while (true) {
          // The first chunk's length comes from firstLength. Each later length is read from the
          // single character just before that chunk.
          val chars = blob.substring(offset, offset + length).toCharArray()
          for (i in chars.indices) {
            // A cycle of seven masks chosen by position. For example, the character at index 9
            // uses the mask for 9 % 7 = 2.
            val mask = when (i % 7) {
              0 -> 13
              1 -> 50
              2 -> 11
              3 -> 25
              4 -> 120
              5 -> 11
              else -> 86
            }
            chars[i] = (chars[i].code xor (blobKey xor mask)).toChar()
          }
          // Interning makes each decoded text share one instance with equal string literals.
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= blob.length) break
          // The length prefix is consumed here and offset skips past it, so the next substring
          // starts at the chunk data.
          length = blob[offset].code
          offset++
        }
      }

      unpack("", 8, 45)
      unpack("", 26, 46)
      return strings
    }

    /**
     * Fixed lookup from a byte value to a shift amount. Any value outside 0..254 falls to the else
     * branch. decode only ever passes a value masked to 0..255.
     */
    private fun charShift(value: Int): Int = when (value) {
      0 -> 114; 1 -> 208; 2 -> 233; 3 -> 254; 4 -> 77; 5 -> 157; 6 -> 162; 7 -> 197
      8 -> 58; 9 -> 209; 10 -> 184; 11 -> 199; 12 -> 81; 13 -> 150; 14 -> 116; 15 -> 109
      16 -> 144; 17 -> 242; 18 -> 80; 19 -> 119; 20 -> 181; 21 -> 17; 22 -> 229; 23 -> 111
      24 -> 148; 25 -> 79; 26 -> 110; 27 -> 1; 28 -> 63; 29 -> 127; 30 -> 107; 31 -> 155
      32 -> 106; 33 -> 177; 34 -> 136; 35 -> 218; 36 -> 203; 37 -> 64; 38 -> 10; 39 -> 31
      40 -> 191; 41 -> 5; 42 -> 59; 43 -> 94; 44 -> 43; 45 -> 163; 46 -> 21; 47 -> 210
      48 -> 142; 49 -> 123; 50 -> 50; 51 -> 104; 52 -> 89; 53 -> 234; 54 -> 245; 55 -> 131
      56 -> 101; 57 -> 19; 58 -> 205; 59 -> 152; 60 -> 252; 61 -> 57; 62 -> 222; 63 -> 84
      64 -> 220; 65 -> 145; 66 -> 18; 67 -> 251; 68 -> 55; 69 -> 72; 70 -> 179; 71 -> 174
      72 -> 60; 73 -> 237; 74 -> 26; 75 -> 103; 76 -> 165; 77 -> 6; 78 -> 125; 79 -> 225
      80 -> 231; 81 -> 141; 82 -> 35; 83 -> 176; 84 -> 45; 85 -> 92; 86 -> 219; 87 -> 172
      88 -> 96; 89 -> 160; 90 -> 243; 91 -> 147; 92 -> 112; 93 -> 124; 94 -> 102; 95 -> 232
      96 -> 3; 97 -> 249; 98 -> 120; 99 -> 149; 100 -> 140; 101 -> 23; 102 -> 95; 103 -> 122
      104 -> 97; 105 -> 121; 106 -> 8; 107 -> 30; 108 -> 137; 109 -> 98; 110 -> 29; 111 -> 74
      112 -> 164; 113 -> 196; 114 -> 25; 115 -> 39; 116 -> 22; 117 -> 53; 118 -> 9; 119 -> 186
      120 -> 255; 121 -> 173; 122 -> 248; 123 -> 52; 124 -> 28; 125 -> 126; 126 -> 32; 127 -> 15
      128 -> 36; 129 -> 13; 130 -> 42; 131 -> 66; 132 -> 71; 133 -> 167; 134 -> 61; 135 -> 65
      136 -> 213; 137 -> 40; 138 -> 99; 139 -> 82; 140 -> 206; 141 -> 133; 142 -> 7; 143 -> 86
      144 -> 73; 145 -> 207; 146 -> 37; 147 -> 48; 148 -> 138; 149 -> 51; 150 -> 247; 151 -> 11
      152 -> 49; 153 -> 227; 154 -> 108; 155 -> 75; 156 -> 16; 157 -> 238; 158 -> 46; 159 -> 153
      160 -> 41; 161 -> 62; 162 -> 235; 163 -> 166; 164 -> 132; 165 -> 170; 166 -> 151; 167 -> 85
      168 -> 253; 169 -> 100; 170 -> 38; 171 -> 192; 172 -> 240; 173 -> 33; 174 -> 76; 175 -> 212
      176 -> 56; 177 -> 183; 178 -> 221; 179 -> 216; 180 -> 204; 181 -> 67; 182 -> 83; 183 -> 143
      184 -> 156; 185 -> 190; 186 -> 12; 187 -> 198; 188 -> 91; 189 -> 69; 190 -> 44; 191 -> 200
      192 -> 180; 193 -> 189; 194 -> 128; 195 -> 87; 196 -> 226; 197 -> 118; 198 -> 78; 199 -> 134
      200 -> 135; 201 -> 194; 202 -> 178; 203 -> 168; 204 -> 20; 205 -> 4; 206 -> 34; 207 -> 171
      208 -> 139; 209 -> 70; 210 -> 90; 211 -> 175; 212 -> 239; 213 -> 129; 214 -> 68; 215 -> 47
      216 -> 113; 217 -> 159; 218 -> 193; 219 -> 105; 220 -> 228; 221 -> 188; 222 -> 130; 223 -> 244
      224 -> 223; 225 -> 14; 226 -> 230; 227 -> 214; 228 -> 115; 229 -> 2; 230 -> 201; 231 -> 215
      232 -> 195; 233 -> 169; 234 -> 182; 235 -> 185; 236 -> 202; 237 -> 250; 238 -> 117; 239 -> 93
      240 -> 24; 241 -> 154; 242 -> 54; 243 -> 146; 244 -> 161; 245 -> 187; 246 -> 246; 247 -> 236
      248 -> 211; 249 -> 217; 250 -> 0; 251 -> 241; 252 -> 27; 253 -> 158; 254 -> 88
      else -> 224
    }

    // Decrypts one entry of the string table; results are cached per index.
    private fun decode(index: Int, mask: Int, key: Int): String {
      // The slot comes from index, key and a fixed constant, keeping only the low 16 bits. Callers
      // with different index and key pairs can therefore land on the same slot.
      val slot = (index xor key xor 0x7c2e) and 0xffff
      // A cached text is returned without touching the encrypted table. mask does not affect which
      // slot is read, so a cached result ignores it.
      decodedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The first encrypted character picks the shift that is subtracted from both starting keys.
      val shift = charShift(chars[0].code and 0xff)
      val mixed = mask xor key
      // Subtraction wraps into 0..255. For example, a low byte of 10 with a shift of 30 gives -20,
      // which becomes 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key rotates right by 3 within eight bits, then mixes in the character just
          // decoded. Each even-position character therefore depends on every earlier even-position
          // one, and odd positions chain the same way with oddKey.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is stored in the slot before it is returned, so later calls with the same slot
      // take the fast path.
      return String(chars).intern().also { decodedStrings[slot] = it }
    }
  }

  /**
   * ConcurrentHashMap lets lookups, the background jobs and lifetime callbacks run on different
   * threads without extra locking. Only getOrCreate is synchronized.
   */
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()

  init {
    // toInt keeps only the low 32 bits of the literal. The same pattern supplies the key for every
    // decode call below.
    val key = 9462022306298L.toInt()
    LOG.debug {
      decode(209323477, 209349078, key) + preload +
      decode(209323478, -209333174, key) + verbose +
      decode(209323479, 209343280, key) + maxAge?.let { Formats.formatDuration(it) } +
      decode(209323472, -209326093, key) + idleTimeout?.let { Formats.formatDuration(it) } +
      decode(209323473, 209338827, key) + maxBytes
    }
    // Only logs when the registry's lifetime ends. Entries are not removed here; they leave
    // through their own protocol lifetimes.
    lifetime.onTermination { LOG.info(decode(1731683113, -1731667870, 23559627284299L.toInt())) }
    if (verbose) {
      // fails early when expiry checks are requested without a max age
      requireMaxAge()
      // Both jobs run on the registry lifetime, so they stop when it terminates.
      lifetime.launch(Dispatchers.IO) { scheduleExpiry(lifetime) }
    }
    if (preload) {
      lifetime.launch(Dispatchers.IO) { scheduleSizeCheck(lifetime) }
    }
  }

  /**
   * Throws IllegalStateException when maxAge is null. isExpired and expireIfNeeded call it only
   * after a non-null maxAge has already been seen.
   */
  private fun requireMaxAge(): Duration =
    maxAge ?: error(decode(1477953747, -1477943046, 80454805337339L.toInt()))

  /**
   * The same interval is used for both background jobs. It is read when each job starts, not on
   * every round.
   */
  private val checkInterval: Duration
    get() = idleTimeout ?: ConnectionLimits.defaultCheckInterval().value().toJavaDuration()

  /**
   * Read again on each access, so a changed default applies to the next size check.
   */
  private val effectiveMaxBytes: Long
    get() = maxBytes ?: ConnectionLimits.defaultMaxBytes().value()

  val size: Int get() = entries.size

  /**
   * Every membership test is logged at info level along with its result.
   */
  operator fun contains(id: ClientId): Boolean {
    val key = 21191614452805L.toInt()
    val exists = entries.containsKey(id)
    LOG.info(decode(245803106, 245802479, key) + id.value + decode(245803105, 245798198, key) + exists)
    return exists
  }

  /**
   * Throws IllegalStateException for an unknown id, unlike find, which returns null.
   */
  fun getOrThrow(id: ClientId): WireEntry {
    val key = 106999012496706L.toInt()
    return find(id) ?: error(decode(-1507727008, -1507745359, key) + id.value + decode(-1507727007, 1507727138, key))
  }

  /**
   * Every other lookup in this class goes through here, so each lookup is logged at info level.
   */
  fun find(id: ClientId): WireEntry? {
    val key = 119675659959211L.toInt()
    val entry = entries[id]
    LOG.info(decode(691226507, 691224525, key) + id.value + decode(691226506, 691220614, key) + entry)
    return entry
  }

  /**
   * Returns a snapshot list built from the map's entries at call time. Later changes to the map do
   * not affect it.
   */
  fun filter(pred: (ClientId, WireEntry) -> Boolean): List<WireEntry> =
    entries.filter { pred(it.key, it.value) }.mapNotNull { it.value }

  /**
   * Returns null in two cases that are logged separately: no entry for the id, or an entry whose
   * session has no handle.
   */
  fun findSession(id: ClientId): ConnectionHandle? {
    val key = 107189211103000L.toInt()
    LOG.info(decode(-287735001, -287733133, key) + id.value)
    val entry = find(id)
    if (entry == null) {
      LOG.info(decode(-287735004, 287720244, key) + id.value + decode(-287735003, 287716330, key))
      return null
    }
    val session = entry.wire.session.handle
    if (session == null) {
      LOG.info(decode(-287735006, 287726274, key) + entry.wire.session.name)
      return null
    }
    LOG.info(decode(-287735005, 287730942, key) + id.value)
    return session
  }

  /**
   * Synchronization on the instance means two concurrent callers can't both run creator for the
   * same absent id. put itself is not synchronized, so a direct put can still collide and throw.
   */
  @Synchronized
  fun getOrCreate(id: ClientId, creator: () -> WireEntry): WireEntry {
    val entry = find(id)
    if (entry != null) {
      return entry
    }
    // creator runs while the lock is held, so a slow creator blocks other getOrCreate calls.
    return creator().also { put(id, it) }
  }

  val all: List<WireEntry> get() = entries.values.toList()

  /**
   * Throws if the id is already registered. The error comes from inside the opening lambda.
   */
  fun put(id: ClientId, entry: WireEntry) {
    val key = 13046945613121L.toInt()
    val entryName = entry.wire.session.presentableName
    LOG.info(decode(-1165002378, 1165014487, key) + entryName + decode(-1165002379, -1165005151, key) + id.value +
             decode(-1165002380, 1165017005, key))

    // The first lambda registers the entry. The second removes the id from the map when the
    // entry's protocol lifetime terminates, without closing the wire.
    entry.wire.protocol.lifetime.bracketIfAlive(
      {
        val lambdaKey = 82438507292909L.toInt()
        // putIfAbsent keeps an existing entry in place, so a duplicate put never replaces it.
        val existing = entries.putIfAbsent(id, entry)
        if (existing != null) {
          error(decode(904991886, 905016746, lambdaKey) + id.value + decode(904991885, -905011348, lambdaKey) +
                existing.wire.session.presentableName + decode(904991884, -905017397, lambdaKey))
        }
      },
      {
        val lambdaKey = 102492131297316L.toInt()
        // Removes by id alone. If a different entry was registered under the same id afterwards,
        // that one is removed instead.
        entries.remove(id)
        LOG.info(decode(1326740486, 1326726359, lambdaKey) + id.value + decode(1326740570, 1326737634, lambdaKey))
      }
    )
    LOG.info(decode(-1165002381, 1165029377, key) + entryName + decode(-1165002382, -1165010545, key) + id.value +
             decode(-1165002383, -1165005689, key))
  }

  fun remove(id: ClientId) {
    LOG.info(decode(-1917164398, -1917182323, 47826838624419L.toInt()) + id.value)
    removeEntry(getOrThrow(id))
  }

  /**
   * The map key is taken from the session's clientId, not from the id the caller looked up.
   */
  private fun removeEntry(entry: WireEntry) {
    val key = 76799613711540L.toInt()
    val wire = entry.wire
    // removed is null if the entry was already gone, and that null is still passed to close.
    val removed = entries.remove(wire.session.clientId)
    LOG.info(decode(1303496890, -1303510292, key) + wire.session.presentableName + decode(1303496891, -1303508904, key) +
             entry.wire.session.clientId.value)
    // Closing runs on the EDT under any modality, so it is not held back by an open modal dialog.
    // It is tied to the registry lifetime, not to the entry's lifetime.
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      wire.close(removed)
    }
  }

  /**
   * Unlike remove, an unknown id is logged and ignored instead of throwing.
   */
  fun unregister(id: ClientId) {
    val key = 460122705123L.toInt()
    LOG.info(decode(561197294, 561209774, key) + id.value)
    val entry = find(id)
    LOG.info(decode(561197249, 561215504, key) + id.value + decode(561197289, -561184880, key) + (entry != null))
    if (entry == null) return
    removeEntry(entry)
  }

  fun refreshTimestamp(id: ClientId) {
    val key = 59565909916261L.toInt()
    LOG.info(decode(-991508882, 991513680, key) + id.value + decode(-991508883, 991507863, key))
    val entry = find(id)
    if (entry == null) {
      LOG.info(decode(-991508921, -991523178, key) + id.value + decode(-991508884, -991495230, key))
      return
    }
    updateTimestamp(entry)
  }

  /**
   * Sets the entry's timestamp to the current epoch milliseconds, which restarts its maxAge window
   * and makes it eligible for size checks.
   */
  fun updateTimestamp(entry: WireEntry) {
    val token = 55812005729534L
    val key = token.toInt()
    // the current time is looked up through a reflectively resolved call
    val args = ReflectionHelper.invocationArgs()
    val method = ReflectionHelper.resolveMethod(-7677014265491929713L, token)
    val now = try {
      // The resolved method is called as a static method with a null receiver, and its result is
      // cast to Long epoch milliseconds.
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflection wrapper so callers see the exception thrown by the invoked method
      // itself.
      throw e.targetException
    }
    val entryName = entry.wire.session.presentableName
    val stamp = dateFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now))
    LOG.info(decode(-1094260487, 1094272456, key) + entryName + decode(-1094260486, -1094256339, key) + stamp +
             decode(-1094260485, 1094266290, key) + now)
    entry.timestamp = now
  }

  /**
   * Removes the entry through removeEntry once isExpired returns true. In any other case it only
   * logs at debug level.
   */
  private fun expireIfNeeded(entry: WireEntry) {
    val key = 121593314526504L.toInt()
    val entryName = entry.wire.session.presentableName
    LOG.debug { decode(-1504593622, -1504605404, key) + entryName + decode(-1504593621, 1504606519, key) }
    if (!isExpired(entry)) {
      LOG.debug { decode(-1504593624, -1504576155, key) + entryName + decode(-1504593623, -1504577054, key) }
      return
    }
    LOG.info(decode(-1504593624, -1504576155, key) + entryName + decode(-1504593610, 1504599670, key) +
             Formats.formatDuration(requireMaxAge()) + decode(-1504593609, 1504605372, key))
    removeEntry(entry)
  }

  /**
   * Removes the entry once its session size is strictly above the limit. For example, with a limit
   * of 104857600 bytes, a size of 104857600 is kept and 104857601 is removed.
   */
  private fun checkSize(entry: WireEntry) {
    val key = 82288472215946L.toInt()
    val entryName = entry.wire.session.presentableName
    LOG.debug { decode(1193782666, 1193798087, key) + entryName + decode(1193782678, -1193777026, key) }
    // Entries with no timestamp, either never stamped or cleared by disposeEntry, are not
    // size-checked.
    if (entry.timestamp == null) {
      LOG.debug { decode(1193782666, 1193798087, key) + entryName + decode(1193782679, -1193779653, key) }
      return
    }

    val size = entry.wire.session.sizeInBytes
    if (size <= effectiveMaxBytes) {
      LOG.debug {
        decode(1193782666, 1193798087, key) + entryName + decode(1193782672, -1193800898, key) + formatBytes(size) +
        decode(1193782673, 1193774053, key) + formatBytes(effectiveMaxBytes)
      }
      return
    }
    LOG.info(decode(1193782666, 1193798087, key) + entryName + decode(1193782674, -1193772768, key) + formatBytes(size) +
             decode(1193782675, 1193771215, key) + formatBytes(effectiveMaxBytes))
    removeEntry(entry)
  }

  /**
   * ConcurrentHashMap's values view is weakly consistent, so removeEntry can delete entries during
   * this loop without a ConcurrentModificationException.
   */
  fun expireAll() {
    LOG.debug { decode(1154894553, 1154907867, 10622609012431L.toInt()) + entries.size }
    entries.values.forEach { entry -> expireIfNeeded(entry) }
  }

  private fun checkAllSizes() {
    LOG.debug { decode(-1853373404, -1853380765, 81246042961968L.toInt()) + entries.size }
    entries.values.forEach { entry -> checkSize(entry) }
  }

  /**
   * Does not remove the entry; it only clears the timestamp via disposeEntry.
   */
  fun closeIfPresent(id: ClientId) {
    find(id)?.let { disposeEntry(it) }
  }

  /**
   * The entry stays in the map, but with a null timestamp it is neither expired nor size-checked
   * until updateTimestamp is called again.
   */
  fun disposeEntry(entry: WireEntry) {
    val key = 107706262534007L.toInt()
    LOG.info(decode(1367657335, 1367641914, key) + entry.wire.session.presentableName + decode(1367657314, -1367663517, key))
    entry.timestamp = null
  }

  @TestOnly
  fun isExpiredForTest(id: ClientId): Boolean = isExpired(id)

  private fun isExpired(id: ClientId): Boolean = isExpired(getOrThrow(id))

  private fun isExpired(entry: WireEntry): Boolean {
    val token = 44510134304407L
    val key = token.toInt()
    val entryName = entry.wire.session.presentableName
    LOG.debug { decode(1388184215, 1388201690, key) + entryName + decode(1388184197, -1388184770, key) }
    // Without maxAge nothing ever expires, whatever the timestamp.
    if (maxAge == null) {
      LOG.debug { decode(1388184215, 1388201690, key) + entryName + decode(1388184196, -1388192249, key) }
      return false
    }

    // An entry with no timestamp counts as not expired.
    val timestamp = entry.timestamp ?: run {
      LOG.info(decode(1388184215, 1388201690, key) + entryName + decode(1388184199, -1388201400, key))
      return false
    }
    // Example: a timestamp of 1000 with a maxAge of 60 seconds gives end = 61000 milliseconds.
    val end = timestamp + requireMaxAge().toMillis()

    // the current time is looked up through a reflectively resolved call
    val args = ReflectionHelper.invocationArgs()
    val method = ReflectionHelper.resolveMethod(9159440430038233062L, token)
    val cur = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Expiry happens at end itself, since only cur < end keeps the entry. With end 61000 and cur
    // 31000, the remaining time is 30 seconds.
    if (cur < end) {
      // Integer division truncates. For example, 30000 milliseconds left gives 30 seconds and 0
      // minutes.
      val remainingSeconds = (end - cur) / 1000
      val remainingMinutes = remainingSeconds / 60
      LOG.debug {
        decode(1388184215, 1388201690, key) + entryName + decode(1388184198, 1388188318, key) + remainingSeconds +
        decode(1388184313, 1388215893, key) + remainingMinutes + decode(1388184312, 1388215032, key)
      }
      return false
    }
    LOG.info(decode(1388184215, 1388201690, key) + entryName + decode(1388184315, 1388190930, key) + entry)
    return true
  }

  /**
   * The default period is checkInterval, evaluated when the coroutine starts.
   */
  private suspend fun scheduleExpiry(lifetime: Lifetime, delay: Duration = checkInterval) {
    runPeriodically(lifetime, delay, decode(1887714334, 1887717033, 43243618451571L.toInt())) { expireAll() }
  }

  private suspend fun scheduleSizeCheck(
    lifetime: Lifetime,
    delay: Duration = checkInterval,
  ) {
    runPeriodically(
      lifetime,
      delay,
      decode(-1104710428, -1104713911, 25682799691918L.toInt()),
    ) { checkAllSizes() }
  }

  private suspend fun runPeriodically(
    lifetime: Lifetime,
    delay: Duration,
    taskName: String,
    task: () -> Unit,
  ) {
    val key = 136270562167969L.toInt()
    LOG.info(decode(-160173878, 160173661, key) + taskName + decode(-160173879, -160182133, key) + delay)
    // The task runs once right away and then after each delay. The loop stops when either the
    // lifetime ends or the coroutine is cancelled.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        task()
      }
      catch (ce: CancellationException) {
        throw ce
      }
      catch (t: Throwable) {
        // Any other failure is logged and the loop continues with the next round.
        LOG.error(decode(-160173880, -160189896, key) + taskName + decode(-160173881, 160195146, key) + t.message, t)
      }
      delay(delay)
    }
  }

  /**
   * Integer division truncates. For example, 3145728 bytes gives 3, and 1048575 bytes gives 0.
   */
  private fun toMegabytes(bytes: Long): Long = bytes / 1024 / 1024

  private fun formatBytes(bytesSize: Long): String {
    val key = 129239424189874L.toInt()
    val megabytes = toMegabytes(bytesSize)
    return "$bytesSize${decode(-436717098, 436703205, key)}$megabytes${decode(-436717097, 436700666, key)}"
  }
}
