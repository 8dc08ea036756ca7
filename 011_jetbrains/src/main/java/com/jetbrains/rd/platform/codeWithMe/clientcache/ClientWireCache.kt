/*
 * Keeps one WireEntry per ClientId in a concurrent map and removes entries once they outlive a TTL
 * or their transport grows past a byte limit. Entries are added by register, which ties map
 * insertion and removal to the connection's lifetime, or by getOrCreate. They leave through
 * remove, removeIfPresent or the background sweeps, all of which go through disposeEntry, which
 * drops the map key and releases the handle on the EDT. Coroutines started in the constructor on
 * the cache's lifetime run the expiry and size sweeps periodically. Log texts and the date pattern
 * come from a companion string table that decryptString decodes lazily.
 */
package com.jetbrains.rd.platform.codeWithMe.clientcache

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.MethodLookup
import com.jetbrains.rd.platform.codeWithMe.session.lifetime.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.settings.cache.CacheSettings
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
import org.jetbrains.annotations.TestOnly

/**
 * A null ttl turns expiry off in isExpired. A null defaultTtl makes both sweep periods fall back
 * to CacheSettings.checkPeriod. A null maxBytes falls back to CacheSettings.sizeLimit.
 */
class ClientWireCache(
  private val lifetime: Lifetime,
  private val evictionEnabled: Boolean = true,
  private val verbose: Boolean = false,
  private val ttl: Duration? = null,
  private val defaultTtl: Duration? = null,
  private val maxBytes: Long? = null) {

  companion object {
    // substitution table of the string cipher, indexed by the low byte of the first character
    private val shiftTable = intArrayOf(
      143, 117, 56, 183, 28, 195, 203, 65, 186, 198, 176, 208, 229, 175, 61, 24,
      135, 78, 21, 221, 132, 224, 246, 185, 249, 254, 115, 140, 179, 173, 232, 150,
      16, 111, 227, 120, 68, 216, 213, 26, 171, 238, 47, 77, 127, 211, 220, 95,
      163, 69, 103, 1, 243, 250, 0, 55, 200, 146, 80, 159, 160, 133, 123, 210,
      62, 85, 244, 192, 41, 239, 96, 166, 98, 88, 99, 38, 44, 181, 142, 129,
      144, 84, 207, 167, 201, 2, 66, 253, 218, 155, 18, 35, 40, 122, 20, 37,
      83, 177, 164, 34, 13, 116, 6, 105, 15, 119, 93, 54, 124, 219, 67, 125,
      206, 126, 174, 178, 91, 255, 225, 188, 17, 161, 46, 50, 59, 204, 136, 184,
      63, 113, 248, 217, 222, 156, 235, 233, 33, 90, 237, 36, 52, 189, 212, 71,
      151, 58, 153, 12, 145, 242, 236, 29, 23, 152, 147, 209, 31, 11, 190, 240,
      76, 108, 102, 89, 241, 191, 92, 48, 226, 10, 134, 8, 180, 231, 104, 252,
      148, 137, 168, 157, 118, 94, 234, 75, 27, 25, 228, 165, 5, 121, 86, 45,
      193, 32, 131, 43, 194, 30, 19, 70, 79, 247, 3, 169, 73, 215, 130, 170,
      172, 162, 139, 182, 251, 14, 82, 51, 110, 199, 87, 39, 158, 114, 196, 202,
      74, 245, 4, 187, 22, 223, 49, 100, 72, 138, 53, 112, 107, 7, 81, 230,
      149, 101, 141, 60, 205, 154, 97, 42, 109, 214, 64, 9, 57, 128, 106, 197)

    /**
     * Holds 82 slots filled once by the companion init; decryptString reads it by a 16-bit index.
     */
    private val encryptedStrings: Array<String?>

    /**
     * Parallel cache of decoded results with the same indices; a slot stays null until
     * decryptString first asks for it.
     */
    private val decryptedStrings: Array<String?>

    /**
     * Used only by touchEntry to render the touch time in the system default zone.
     */
    private val dateFormat: DateTimeFormatter

    init {
      val strings = arrayOfNulls<String>(82)
      val mask = intArrayOf(90, 109, 85, 55, 43, 6, 50)
      var count = 0
      var data = ""
      var length = data.length
      var chunk = 8
      var pos = -1
      var seed = 65
      var lastPart = false
      // Cuts the data into chunks, decodes each chunk and stores it at the next index. After the
      // first part is consumed, it runs once more over the second part with a different chunk
      // length and seed.
      while (true) {
        pos++
        val chars = data.substring(pos, pos + chunk).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the seed combined with one of seven mask values, chosen
          // by its position modulo 7.
          chars[j] = (chars[j].code xor (seed xor mask[j % 7])).toChar()
        }
        strings[count++] = String(chars).intern()
        pos += chunk
        if (pos < length) {
          // the next chunk length is stored in front of the chunk
          chunk = data[pos].code
          continue
        }
        // The loop ends only after the second part has been walked, so both parts share one
        // running count of stored strings.
        if (lastPart) break
        // the second part of the table has its own chunk size and seed
        data = ""
        length = data.length
        chunk = 26
        pos = -1
        seed = 123
        lastPart = true
      }
      encryptedStrings = strings
      decryptedStrings = arrayOfNulls(82)
      dateFormat = DateTimeFormatter.ofPattern(decryptString(87099137, -87100388, 106824339474118L.toInt()))
    }

    /**
     * Maps pos and c to a table index, then decodes that entry with keys derived from state and c.
     * It caches the result so later calls with the same index return the cached string without
     * decoding again.
     */
    private fun decryptString(pos: Int, state: Int, c: Int): String {
      // XORing pos with c and a constant, then masking to 16 bits, yields the slot. Callers
      // sharing one c pick different strings by varying pos.
      val index = (pos xor c xor 0xffffc196.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first stored character selects a shift from shiftTable, which is subtracted from
        // both starting keys.
        val shift = shiftTable[chars[0].code and 0xff]
        val mixed = state xor c
        var evenKey = (mixed and 0xff) - shift
        // Subtracting the shift can go negative; adding 256 keeps the key in 0..255. For example,
        // a low byte of 10 minus a shift of 143 gives -133, which becomes 123.
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // Even and odd positions use separate rolling keys. After each character, its key is
            // rotated right by three bits within a byte and XORed with the decoded character, so
            // each output depends on all earlier ones at that parity.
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
   * Concurrent map, so the sweeps can iterate it while other threads register or dispose entries.
   */
  private val entries: ConcurrentHashMap<ClientId, WireEntry> = ConcurrentHashMap()

  init {
    val key = 46485829787716L.toInt()
    Logs.get().debug {
      "${decryptString(-1398742573, 1398754318, key)}$evictionEnabled" +
      "${decryptString(-1398742576, 1398742776, key)}$verbose" +
      "${decryptString(-1398742575, -1398757366, key)}${ttl?.let { Formats.formatDuration(it) }}" +
      "${decryptString(-1398742570, -1398757664, key)}${defaultTtl?.let { Formats.formatDuration(it) }}" +
      "${decryptString(-1398742569, -1398756523, key)}$maxBytes"
    }
    // Runs once when the owning lifetime ends; it only logs, and entries are not cleared here.
    lifetime.onTermination {
      Logs.get().info(decryptString(-1312198057, 1312203417, 118954726437773L.toInt()))
    }

    // The expiry sweep runs only when verbose is set. getTtl throws at construction if ttl is
    // null, rather than failing later inside the loop.
    if (verbose) {
      // fails early when no TTL is configured
      getTtl()
      // Launched on the cache's lifetime, so the loop is cancelled when that lifetime terminates.
      lifetime.launch(Dispatchers.IO) {
        runExpirationLoop(lifetime, getDefaultTtl())
      }
    }

    // The size sweep is independent of ttl and uses the same period as the expiry sweep.
    if (evictionEnabled) {
      lifetime.launch(Dispatchers.IO) {
        runSizeCheckLoop(lifetime, getDefaultTtl())
      }
    }

  }
  val size: Int
    get() {
      return entries.size
    }

  fun containsEntry(clientId: ClientId): Boolean {
    val key = 81456043551117L.toInt()
    val containsEntry = entries.containsKey(clientId)
    Logs.get().info("${decryptString(-1988777966, -1988780623, key)}${clientId.value}${decryptString(-1988777967, 1988756410, key)}$containsEntry")
    return containsEntry
  }

  /**
   * Throws IllegalStateException when the id has no entry; remove and isClientExpired rely on
   * this.
   */
  fun requireEntry(clientId: ClientId): WireEntry {
    val key = 10540361868022L.toInt()
    return getEntry(clientId)
      ?: throw IllegalStateException("${decryptString(-512122004, 512102469, key)}${clientId.value}${decryptString(-512122003, -512100491, key)}")
  }

  fun getEntry(clientId: ClientId): WireEntry? {
    val key = 26694892024359L.toInt()
    val entry = entries[clientId]
    Logs.get().info("${decryptString(-1670270017, 1670253440, key)}${clientId.value}${decryptString(-1670270018, 1670257261, key)}$entry")
    return entry
  }

  /**
   * Takes a snapshot: entries added or removed after the call do not change the returned list.
   */
  fun filterEntries(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> =
    entries.filter {
      filter(it.key, it.value)
    }.mapNotNull { it.value }

  /**
   * Returns null in two cases: when no entry exists, or when the entry's transport has no info
   * yet.
   */
  fun getTransportInfo(clientId: ClientId): TransportInfo? {
    val key = 21283260373699L.toInt()
    Logs.get().info("${decryptString(-1697424572, -1697420331, key)}${clientId.value}")
    val entry = getEntry(clientId)
    if (entry == null) {
      Logs.get().info("${decryptString(-1697424569, -1697424761, key)}${clientId.value}${decryptString(-1697424570, 1697437577, key)}")
      return null
    }

    val info = entry.handle.transport.info
    if (info == null) {
      Logs.get().info("${decryptString(-1697424575, 1697446708, key)}${entry.handle.transport.name}")
      return null
    }

    Logs.get().info("${decryptString(-1697424576, 1697442763, key)}${clientId.value}")
    return info
  }

  /**
   * Synchronized so that two callers cannot both run creator for the same id. If register rejects
   * a duplicate, creator has already run.
   */
  @Synchronized
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    getEntry(clientId)?.let { return it }
    val wireEntry = creator()
    register(clientId, wireEntry)
    return wireEntry

  }

  fun entryList(): List<WireEntry> = entries.values.toList()

  /**
   * The entry enters the map only if the connection lifetime is still alive, and it is removed
   * automatically when that lifetime ends. Registering an id that is already present fails in
   * insertEntry.
   */
  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val key = 40423207502887L.toInt()
    val transport = wireEntry.handle.transport.displayName
    Logs.get().info("${decryptString(1024673192, -1024674771, key)}$transport${decryptString(1024673195, -1024660804, key)}${clientId.value}${decryptString(1024673194, 1024677756, key)}")
    wireEntry.handle.connection.lifetime.bracketIfAlive(
      { insertEntry(clientId, wireEntry) },
      { removeEntry(clientId) })
    Logs.get().info("${decryptString(1024673197, -1024668243, key)}$transport${decryptString(1024673196, 1024667876, key)}${clientId.value}${decryptString(1024673199, 1024673955, key)}")
  }

  /**
   * Unlike removeIfPresent, this throws through requireEntry when the id is unknown.
   */
  fun remove(id: ClientId) {
    val key = 92971715721608L.toInt()
    Logs.get().info("${decryptString(1441347585, 1441345605, key)}${id.value}")
    disposeEntry(requireEntry(id))
  }

  fun removeIfPresent(clientId: ClientId) {
    val key = 108276780710035L.toInt()
    Logs.get().info("${decryptString(-655165146, 655192494, key)}${clientId.value}")
    val wireEntry = getEntry(clientId)
    Logs.get().info("${decryptString(-655165175, 655182368, key)}${clientId.value}${decryptString(-655165151, 655172672, key)}${wireEntry != null}")
    if (wireEntry == null) return
    disposeEntry(wireEntry)
  }

  /**
   * An unknown id is logged and ignored instead of throwing.
   */
  fun touchClient(clientId: ClientId) {
    val key = 88251415571374L.toInt()
    Logs.get().info("${decryptString(1572432413, -1572422629, key)}${clientId.value}${decryptString(1572432414, 1572418858, key)}")
    val client = getEntry(clientId)
    if (client == null) {
      Logs.get().info("${decryptString(1572432436, -1572415203, key)}${clientId.value}${decryptString(1572432415, 1572434342, key)}")
      return
    }

    touchEntry(client)
  }

  /**
   * The current time is obtained through a reflective call and treated as epoch milliseconds. That
   * value is formatted for the log, then passed to wireEntry.set.
   */
  fun touchEntry(wireEntry: WireEntry) {
    val seed = 17967827310534L
    val key = seed.toInt()
    val args = MethodLookup.arguments()
    val method = MethodLookup.resolve(-3022051669247546706L, seed)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Unwraps the reflective wrapper so callers see the exception thrown by the invoked method
      // itself.
      throw e.targetException
    }
    val transport = wireEntry.handle.transport.displayName
    val time = dateFormat.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now))
    Logs.get().info("${decryptString(-1979115911, 1979096793, key)}$transport${decryptString(-1979115910, 1979094190, key)}$time${decryptString(-1979115909, -1979092788, key)}$now")
    wireEntry.set(now)
  }

  /**
   * Clears the entry's value but leaves it in the map, unlike remove, which disposes the whole
   * entry.
   */
  fun evictClient(id: ClientId) {
    val wireEntry = getEntry(id) ?: return
    dropValue(wireEntry)
  }

  fun dropValue(wireEntry: WireEntry) {
    val key = 26641299744154L.toInt()
    Logs.get().info("${decryptString(382395426, -382375757, key)}${wireEntry.handle.transport.displayName}${decryptString(382395447, 382371168, key)}")
    wireEntry.set(null)
  }

  @TestOnly
  fun isExpiredForTest(clientId: ClientId): Boolean {
    return isClientExpired(clientId)
  }

  /**
   * ConcurrentHashMap iteration is weakly consistent, so disposeEntry can remove keys during this
   * loop without a ConcurrentModificationException.
   */
  fun evictExpired() {
    val key = 83722878401325L.toInt()
    Logs.get().debug { "${decryptString(-1080886653, 1080910159, key)}${entries.size}" }
    entries.values.forEach(this::evictIfExpired)
  }

  private fun enforceSizeLimit() {
    val key = 92312950295200L.toInt()
    Logs.get().debug { "${decryptString(-1218213108, 1218186177, key)}${entries.size}" }
    entries.values.forEach(this::evictIfOversized)
  }

  private fun isClientExpired(id: ClientId): Boolean {
    return isExpired(requireEntry(id))
  }

  private fun evictIfExpired(wireEntry: WireEntry) {
    val key = 16096458096305L.toInt()
    val transport = wireEntry.handle.transport.displayName
    Logs.get().debug { "${decryptString(1079344907, -1079314266, key)}$transport${decryptString(1079344906, 1079325712, key)}" }
    if (!isExpired(wireEntry)) {
      Logs.get().debug { "${decryptString(1079344905, -1079315560, key)}$transport${decryptString(1079344904, 1079336298, key)}" }
      return
    }

    Logs.get().info("${decryptString(1079344905, -1079315560, key)}$transport${decryptString(1079344919, -1079332557, key)}${Formats.formatDuration(getTtl())}${decryptString(1079344918, -1079336218, key)}")
    disposeEntry(wireEntry)
  }

  /**
   * Entries whose lastTouch is null are skipped. Otherwise the transport size is compared with
   * getMaxBytes. For example, with a limit of 104857600 bytes, a size of 120000000 is disposed and
   * a size of 104857600 is kept.
   */
  private fun evictIfOversized(wireEntry: WireEntry) {
    val key = 25210828806057L.toInt()
    val transport = wireEntry.handle.transport.displayName
    Logs.get().debug { "${decryptString(629216785, -629237120, key)}$transport${decryptString(629216781, 629212786, key)}" }
    if (wireEntry.lastTouch == null) {
      Logs.get().debug { "${decryptString(629216785, -629237120, key)}$transport${decryptString(629216780, 629232209, key)}" }
      return
    }

    val size = wireEntry.handle.transport.size
    if (size <= getMaxBytes()) {
      Logs.get().debug { "${decryptString(629216785, -629237120, key)}$transport${decryptString(629216779, -629242323, key)}${formatSize(size)}${decryptString(629216778, -629232361, key)}${formatSize(getMaxBytes())}" }
      return
    }

    Logs.get().info("${decryptString(629216785, -629237120, key)}$transport${decryptString(629216777, -629226265, key)}${formatSize(size)}${decryptString(629216776, 629223910, key)}${formatSize(getMaxBytes())}")
    disposeEntry(wireEntry)
  }

  /**
   * The map key comes from the transport's clientId, not from any caller's id. The removed value,
   * which may be null if the entry is already gone, is handed to release.
   */
  private fun disposeEntry(wireEntry: WireEntry) {
    val key = 44263969379234L.toInt()
    val handle = wireEntry.handle
    val removed = entries.remove(handle.transport.clientId)
    Logs.get().info("${decryptString(-36433388, 36429365, key)}${handle.transport.displayName}${decryptString(-36433387, 36432308, key)}${wireEntry.handle.transport.clientId.value}")
    // Release runs on the EDT under ModalityState.any, so it is not held back by open modal
    // dialogs. Because it is launched on the cache lifetime, it does not run after that lifetime
    // has ended.
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      handle.release(removed)
    }
  }

  private fun insertEntry(clientId: ClientId, wireEntry: WireEntry) {
    val key = 128749427192438L.toInt()
    // putIfAbsent keeps the existing entry, and error() then throws, so a second registration
    // never replaces the first.
    val existing = entries.putIfAbsent(clientId, wireEntry)
    if (existing != null) {
      error("${decryptString(807449517, -807463297, key)}${clientId.value}${decryptString(807449518, -807441107, key)}${existing.handle.transport.displayName}${decryptString(807449519, 807444972, key)}")
    }

  }

  /**
   * Called as the closing action registered in register, once the connection lifetime ends.
   */
  private fun removeEntry(clientId: ClientId) {
    val key = 119908085798963L.toInt()
    entries.remove(clientId)
    Logs.get().info("${decryptString(-1188832855, 1188850304, key)}${clientId.value}${decryptString(-1188832779, 1188835347, key)}")
  }

  /**
   * An entry counts as expired only when ttl is set, lastTouch is set, and now has reached
   * lastTouch plus ttl.
   */
  private fun isExpired(wireEntry: WireEntry): Boolean {
    val seed = 93101896456723L
    val key = seed.toInt()
    val transport = wireEntry.handle.transport.displayName
    Logs.get().debug { "${decryptString(109616043, -109635782, key)}$transport${decryptString(109616057, -109630716, key)}" }
    if (ttl == null) {
      Logs.get().debug { "${decryptString(109616043, -109635782, key)}$transport${decryptString(109616056, -109640575, key)}" }
      return false
    }

    val lastTouch = wireEntry.lastTouch
    if (lastTouch == null) {
      Logs.get().info("${decryptString(109616043, -109635782, key)}$transport${decryptString(109616059, 109616271, key)}")
      return false
    }

    // Example: with lastTouch at 1000000 and a ttl of 10 minutes (600000 ms), the expiry is at
    // 1600000.
    val expiryMillis = lastTouch + getTtl().toMillis()
    val args = MethodLookup.arguments()
    val method = MethodLookup.resolve(6618814804848945019L, seed)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    if (now < expiryMillis) {
      // Continuing the example: if now is 1300000, then 300 seconds and 5 minutes are left, and
      // integer division truncates both values.
      val secondsLeft = (expiryMillis - now) / 1000
      val minutesLeft = secondsLeft / 60
      Logs.get().debug { "${decryptString(109616043, -109635782, key)}$transport${decryptString(109616058, 109638325, key)}$secondsLeft${decryptString(109616069, -109616388, key)}$minutesLeft${decryptString(109616068, -109630511, key)}" }
      return false
    }

    Logs.get().info("${decryptString(109616043, -109635782, key)}$transport${decryptString(109616071, -109635711, key)}$wireEntry")
    return true
  }

  private fun getTtl(): Duration {
    return ttl ?: error(decryptString(1141773092, -1141798098, 7678259745460L.toInt()))
  }

  /**
   * Also sets the period of both sweep loops.
   */
  private fun getDefaultTtl(): Duration {
    return defaultTtl ?: CacheSettings.checkPeriod.value.toJavaDuration()
  }

  private fun getMaxBytes(): Long {
    return maxBytes ?: CacheSettings.sizeLimit.value
  }

  private suspend fun runExpirationLoop(lifetime: Lifetime, delay: Duration = getDefaultTtl()) {
    runPeriodically(lifetime, delay, decryptString(1441226071, 1441216627, 22164884987010L.toInt())) { evictExpired() }
  }

  private suspend fun runSizeCheckLoop(lifetime: Lifetime, delay: Duration = getDefaultTtl()) {
    runPeriodically(lifetime, delay, decryptString(-877325301, -877327505, 118610694165977L.toInt())) { enforceSizeLimit() }
  }

  /**
   * The action runs once immediately and then after each delay. The loop stops when the lifetime
   * dies or the coroutine is cancelled.
   */
  private suspend fun runPeriodically(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val key = 22491319639708L.toInt()
    Logs.get().info("${decryptString(1424088911, 1424077152, key)}$moniker${decryptString(1424088908, 1424072713, key)}$delay")
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        Logs.get().error("${decryptString(1424088909, -1424073309, key)}$moniker${decryptString(1424088898, -1424069007, key)}${e.message}", e)
      }
      kotlinx.coroutines.time.delay(delay)
    }
  }

  private fun formatSize(bytes: Long): String {
    val key = 68862607774657L.toInt()
    val megabytes = toMegabytes(bytes)
    return "$bytes${decryptString(-1397124579, 1397112501, key)}$megabytes${decryptString(-1397124580, 1397114851, key)}"
  }

  /**
   * Integer division truncates twice. For example, 5000000 bytes becomes 4882 and then 4.
   */
  private fun toMegabytes(value: Long): Long {
    return (value / 1024) / 1024
  }

}
