/*
 * Keeps a concurrent map from client ids to connection wires and can run background loops that
 * prune it. Entries come in through putEntry, which ties each wire to its connection's lifetime so
 * that termination removes it again, and leave through removeEntry, which drops the map entry and
 * closes the wire on the EDT. A wire's lastSeen value drives both loops: the idle loop removes
 * wires whose lastSeen plus timeout has passed, and the memory loop removes wires whose session
 * uses more bytes than the limit. A null lastSeen, as set by releaseEntry, exempts a wire from
 * both loops. Log texts are decoded from a string table in the companion on first use and then
 * cached by slot.
 */
package com.jetbrains.rd.platform.codeWithMe.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.jetbrains.codeWithMe.model.MethodResolver
import com.jetbrains.rd.platform.codeWithMe.config.timeout.ConnectionTimeoutSettings
import com.jetbrains.rd.platform.codeWithMe.property.remote.session.ConnectionTransport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.time.delay
import org.jetbrains.annotations.TestOnly
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

class ClientWireRegistry(
  private val lifetime: Lifetime,
  private val autoStart: Boolean = true,
  private val autoDispose: Boolean = false,
  private val timeout: Duration? = null,
  private val idleTimeout: Duration? = null,
  private val lastSeenMillis: Long? = null,
) {

  /**
   * Keyed by ClientId with at most one wire per id. It is concurrent because the pruning loops
   * iterate and remove on Dispatchers.IO while callers read and write from other threads.
   */
  private val entries = ConcurrentHashMap<ClientId, ConnectionWire>()

  init {
    val key = 41301279783331L
    WireLog.logger().debug {
      decrypt(-874261180, -874262230, key.toInt()) + autoStart +
        decrypt(-874261177, 874254090, key.toInt()) + autoDispose +
        decrypt(-874261178, 874263058, key.toInt()) + timeout?.let { Formats.formatDuration(it) } +
        decrypt(-874261183, -874266551, key.toInt()) + idleTimeout?.let { Formats.formatDuration(it) } +
        decrypt(-874261184, -874280669, key.toInt()) + lastSeenMillis
    }
    lifetime.onTermination {
      WireLog.logger().info(decrypt(-1950704712, -1950681812, 24440314623762L.toInt()))
    }
    if (autoDispose) {
      // Called only for its check: with autoDispose on and no timeout, getTimeout throws here, so
      // construction fails at once instead of inside the loop.
      getTimeout()
      // Both loops are launched on the registry's own lifetime, so they stop when it terminates.
      // Each loop first runs its check immediately and then repeats it every idle-timeout period.
      lifetime.launch(Dispatchers.IO) {
        scheduleDelayed(lifetime)
      }
    }
    if (autoStart) {
      lifetime.launch(Dispatchers.IO) {
        scheduleMemoryCheck(lifetime)
      }
    }
  }

  fun size(): Int {
    return entries.size
  }

  fun containsEntry(clientId: ClientId): Boolean {
    val key = 89412840693250L
    val result = entries.containsKey(clientId)
    WireLog.logger().info(decrypt(-211520787, -211524529, key.toInt()) + clientId.value +
                          decrypt(-211520786, -211537248, key.toInt()) + result)
    return result
  }

  /**
   * Unlike findEntry, a missing id is an error here, so callers such as unregisterClient and
   * isClientExpired throw for an unknown client.
   */
  fun getEntry(clientId: ClientId): ConnectionWire {
    val key = 20846809024712L
    return findEntry(clientId) ?: error(decrypt(962225186, -962214665, key.toInt()) + clientId.value +
                                        decrypt(962225187, 962203371, key.toInt()))
  }

  /**
   * Each lookup is logged at info level, including the lookups that other members make internally,
   * such as getSession, getOrCreateEntry and closeClient.
   */
  fun findEntry(clientId: ClientId): ConnectionWire? {
    val key = 100791047155259L
    val result = entries[clientId]
    WireLog.logger().info(decrypt(-1049623853, -1049622912, key.toInt()) + clientId.value +
                          decrypt(-1049623854, -1049617662, key.toInt()) + result)
    return result
  }

  /**
   * Returns a snapshot list of the matching wires, so later changes to the registry do not affect
   * the result.
   */
  fun filterEntries(predicate: (ClientId, ConnectionWire) -> Boolean): List<ConnectionWire> {
    return entries.filterTo(mutableMapOf()) { (id, entry) ->
      predicate(id, entry)
    }.values.toList()
  }


  /**
   * Returns null in two cases: when no wire is registered for the id, or when the wire's session
   * has no connectionTransport. Both cases are logged.
   */
  fun getSession(clientId: ClientId): ConnectionTransport? {
    val key = 73842813641859L
    WireLog.logger().info(decrypt(559073396, 559080341, key.toInt()) + clientId.value)
    val entry = findEntry(clientId)
    if (entry == null) {
      WireLog.logger().info(decrypt(559073399, -559086487, key.toInt()) + clientId.value +
                            decrypt(559073398, 559066631, key.toInt()))
      return null
    }
    val transport = entry.transport.session.connectionTransport
    if (transport == null) {
      WireLog.logger().info(decrypt(559073393, -559069197, key.toInt()) + entry.transport.session.name)
      return null
    } else {
      WireLog.logger().info(decrypt(559073392, -559080326, key.toInt()) + clientId.value)
    }
    return transport
  }

  /**
   * The lock covers only this check-then-create path. A direct putEntry from elsewhere can still
   * register the same id first, and then putEntry below throws on the duplicate.
   */
  @Synchronized
  fun getOrCreateEntry(clientId: ClientId, creator: () -> ConnectionWire): ConnectionWire {
    return findEntry(clientId) ?: creator().also { putEntry(clientId, it) }
  }

  fun getAllEntries(): List<ConnectionWire> {
    return entries.values.toList()
  }

  /**
   * Registration is bound to the wire's connection lifetime. The first action runs only while that
   * lifetime is alive, and the second runs when it terminates. If the lifetime is already over,
   * nothing is added to the map.
   */
  fun putEntry(clientId: ClientId, wireEntry: ConnectionWire) {
    val key = 54020027688584L
    val name = wireEntry.transport.session.displayName
    WireLog.logger().info(decrypt(2070956663, 2070957280, key.toInt()) + name +
                          decrypt(2070956660, 2070960709, key.toInt()) + clientId.value +
                          decrypt(2070956661, -2070960960, key.toInt()))
    wireEntry.transport.connection.lifetime.bracketIfAlive({
      val openingKey = 78775999194281L
      // putIfAbsent makes a second wire for the same id an error rather than a silent replacement.
      // The error message names the wire that is already registered.
      val existing = entries.putIfAbsent(clientId, wireEntry)
      if (existing != null) {
        error(decrypt(-2004023294, 2004013104, openingKey.toInt()) + clientId.value +
              decrypt(-2004023295, -2004021653, openingKey.toInt()) + existing.transport.session.displayName +
              decrypt(-2004023296, -2004012047, openingKey.toInt()))
      }
    }, {
      val terminationKey = 113185091663888L
      // Removal is by key alone, so a wire that was already taken out by removeEntry causes no
      // error when the connection terminates later.
      entries.remove(clientId)
      WireLog.logger().info(decrypt(181490938, -181472209, terminationKey.toInt()) + clientId.value +
                            decrypt(181490854, -181501136, terminationKey.toInt()))
    })
    WireLog.logger().info(decrypt(2070956658, 2070954347, key.toInt()) + name +
                          decrypt(2070956659, 2070960802, key.toInt()) + clientId.value +
                          decrypt(2070956656, 2070941410, key.toInt()))
  }

  /**
   * Throws through getEntry when the id is unknown, while closeClient does nothing in that case.
   */
  fun unregisterClient(id: ClientId) {
    val key = 140523078919186L
    WireLog.logger().info(decrypt(-338933525, 338934650, key.toInt()) + id.value)
    val entry = getEntry(id)
    removeEntry(entry)
  }

  companion object {
    // per-position masks used when unpacking the encrypted string table
    private val MASKS = intArrayOf(85, 127, 10, 100, 88, 24, 109)

    // start shift for decoding, chosen by the first char of an encrypted string
    private val KEY_TABLE = intArrayOf(
      221, 180, 251, 249, 204, 154, 46, 56, 57, 29, 84, 77, 144, 202, 217, 32,
      78, 224, 238, 205, 65, 10, 151, 119, 136, 24, 40, 87, 55, 47, 71, 114,
      85, 12, 219, 184, 118, 2, 33, 113, 83, 223, 51, 230, 254, 226, 134, 127,
      121, 42, 133, 149, 103, 242, 64, 141, 190, 137, 37, 69, 166, 63, 222, 13,
      179, 110, 148, 104, 255, 93, 75, 35, 38, 173, 157, 54, 152, 159, 201, 30,
      6, 231, 0, 92, 98, 39, 235, 45, 153, 16, 163, 20, 234, 53, 158, 245,
      169, 185, 31, 86, 26, 212, 241, 250, 191, 131, 109, 188, 236, 145, 187, 23,
      196, 189, 194, 61, 44, 28, 74, 123, 246, 239, 130, 76, 216, 206, 96, 233,
      88, 60, 215, 15, 156, 81, 50, 128, 117, 4, 73, 207, 43, 172, 5, 147,
      11, 8, 150, 22, 143, 139, 183, 175, 193, 142, 41, 218, 168, 181, 67, 79,
      97, 115, 199, 209, 105, 19, 94, 21, 100, 107, 198, 14, 68, 220, 95, 247,
      52, 164, 124, 227, 252, 66, 91, 214, 17, 126, 59, 176, 135, 167, 174, 161,
      101, 146, 248, 1, 225, 211, 89, 195, 237, 253, 160, 162, 18, 58, 120, 9,
      108, 112, 197, 192, 210, 36, 243, 82, 208, 240, 232, 99, 132, 27, 203, 80,
      138, 48, 244, 70, 177, 111, 106, 116, 129, 170, 34, 25, 49, 102, 7, 229,
      182, 62, 125, 200, 228, 178, 3, 72, 213, 155, 171, 165, 186, 90, 140, 122,
    )

    /**
     * Declared before FORMATTER on purpose. FORMATTER calls decrypt during companion
     * initialization, and decrypt needs both this table and the cache below to be ready.
     */
    private val ENCRYPTED_STRINGS: Array<String?> = unpackStrings()
    /**
     * Cache of decoded strings indexed by the same slot as ENCRYPTED_STRINGS. A null entry means
     * the string has not been decoded yet.
     */
    private val DECODED_STRINGS = arrayOfNulls<String>(82)

    private val FORMATTER = DateTimeFormatter.ofPattern(decrypt(376748282, 376760226, 90090857256013L.toInt()))

    // each blob is a chain of segments; the char after a segment holds the next segment's length
    private fun unpackStrings(): Array<String?> {
      val result = arrayOfNulls<String>(82)
      var count = 0
      fun unpack(blob: String, firstLength: Int, key: Int) {
        var length = firstLength
        var position = -1
        while (true) {
          // Skips the length character that ended the previous segment. On the first pass it moves
          // position from -1 to 0.
          position++
          val chars = blob.substring(position, position + length).toCharArray()
          for (index in chars.indices) {
            // Each character is XORed with the blob key combined with the mask for its position.
            // Applying the same XOR again restores the input.
            chars[index] = (chars[index].code xor (key xor MASKS[index % 7])).toChar()
          }
          // count is shared by both unpack calls, so the segments of the second blob continue
          // numbering right after those of the first.
          result[count++] = String(chars).intern()
          position += length
          // After position += length, position points at the character that holds the next
          // segment's length. Reaching the end of the blob finishes it.
          if (position >= blob.length) break
          length = blob[position].code
        }
      }
      unpack("", 8, 84)
      unpack("", 26, 37)
      return result
    }

    private fun decrypt(index: Int, mix: Int, key: Int): String {
      // Maps the call's index and key to a table slot, keeping only the low 16 bits. Equal
      // arguments always give the same slot, which is what lets the cache below hit.
      val slot = (index xor key xor 0xffffece6.toInt()) and 0xffff
      DECODED_STRINGS[slot]?.let { return it }
      val chars = ENCRYPTED_STRINGS[slot]!!.toCharArray()
      // The low byte of the first encrypted character picks the starting shift from KEY_TABLE, so
      // every string gets its own start value.
      val shift = KEY_TABLE[chars[0].code and 0xff]
      val combined = mix xor key
      // The even and odd running keys start from the low byte and the second byte of mix xor key,
      // each minus the shift and wrapped into 0..255. For example, a byte of 10 with a shift of 30
      // gives 10 - 30 + 256 = 236.
      var even = (combined and 0xff) - shift
      if (even < 0) even += 256
      var odd = ((combined and 0xffff) ushr 8) - shift
      if (odd < 0) odd += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          // Rotates the 8-bit key right by 3 and mixes in the decoded character, so each character
          // depends on every earlier character at the same parity. For example, a key of 1 becomes
          // 32 before the XOR.
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Stores the result so that later calls for the same slot return it directly without
      // decoding again.
      DECODED_STRINGS[slot] = decoded
      return decoded
    }
  }

  private fun removeEntry(wireEntry: ConnectionWire) {
    val key = 65688270990563L
    val transport = wireEntry.transport
    // Removes by the session's clientId rather than by the key the wire was stored under. If the
    // wire is already gone, entry is null and no close happens.
    val entry = entries.remove(transport.session.clientId)
    WireLog.logger().info(decrypt(-1041170395, 1041164720, key.toInt()) + transport.session.displayName +
                          decrypt(-1041170396, -1041150657, key.toInt()) + wireEntry.transport.session.clientId.value)
    // Closing runs on the EDT with any modality, so open modal dialogs do not delay it. It is
    // launched on the registry lifetime, so it does not run once the registry has terminated.
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      entry?.close()
    }
  }

  /**
   * A missing id is only logged. The wire is removed and closed only when it is present.
   */
  fun closeClient(clientId: ClientId) {
    val key = 35216126439262L
    WireLog.logger().info(decrypt(-1689582693, -1689576691, key.toInt()) + clientId.value)
    val entry = findEntry(clientId)
    WireLog.logger().info(decrypt(-1689582668, 1689559905, key.toInt()) + clientId.value +
                          decrypt(-1689582692, -1689552852, key.toInt()) + (entry != null))
    if (entry != null) {
      removeEntry(entry)
    }
  }

  /**
   * Refreshes the wire's lastSeen, which restarts its expiry window. An unknown id is a logged
   * no-op.
   */
  fun touchClient(id: ClientId) {
    val key = 124484878494851L
    WireLog.logger().info(decrypt(453607488, 453623709, key.toInt()) + id.value +
                          decrypt(453607491, 453635105, key.toInt()))
    val entry = findEntry(id)
    if (entry == null) {
      WireLog.logger().info(decrypt(453607529, -453631812, key.toInt()) + id.value +
                            decrypt(453607490, -453615164, key.toInt()))
      return
    }
    updateLastSeen(entry)
  }

  /**
   * Unknown ids are ignored. For a known id, releaseEntry clears lastSeen, which exempts the wire
   * from both pruning checks.
   */
  fun releaseClient(id: ClientId) {
    val entry = findEntry(id)
    if (entry != null) {
      releaseEntry(entry)
    }
  }

  fun updateLastSeen(entry: ConnectionWire) {
    val key = 37093730543459L
    val args = MethodResolver.arguments()
    val method: Method = MethodResolver.resolve(-1825112924012905390L, key)
    // The value comes from a method that MethodResolver looks up by id and calls statically. The
    // unwrap below rethrows the method's own exception instead of the reflection wrapper.
    val timeout = try {
      method.invoke(null, *args) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    val name = entry.transport.session.displayName
    // The formatter renders the value as an epoch-millisecond instant in the system time zone. The
    // raw number is logged next to it.
    val formatter = FORMATTER.withZone(ZoneId.systemDefault())
    WireLog.logger().info(decrypt(1901988780, -1901999561, key.toInt()) + name +
                          decrypt(1901988783, -1902010003, key.toInt()) + formatter.format(Instant.ofEpochMilli(timeout)) +
                          decrypt(1901988782, 1901995373, key.toInt()) + timeout)
    entry.lastSeen = timeout
  }

  private fun disposeClient(wireEntry: ConnectionWire) {
    val key = 16522189013549L
    val name = wireEntry.transport.session.displayName
    WireLog.logger().debug {
      decrypt(550170343, 550161972, key.toInt()) + name + decrypt(550170342, -550143340, key.toInt())
    }
    // Only expired wires are removed, so the dispose pass leaves live wires alone. isExpired
    // returns false when timeout is null, which means getTimeout below never throws on this path.
    if (!isExpired(wireEntry)) {
      WireLog.logger().debug {
        decrypt(550170341, -550158345, key.toInt()) + name + decrypt(550170340, 550145791, key.toInt())
      }
      return
    }
    WireLog.logger().info(decrypt(550170341, -550158345, key.toInt()) + name +
                          decrypt(550170363, -550173692, key.toInt()) + Formats.formatDuration(getTimeout()) +
                          decrypt(550170362, -550149054, key.toInt()))
    removeEntry(wireEntry)
  }

  private fun checkEntry(wireEntry: ConnectionWire) {
    val key = 127136161861702L
    val name = wireEntry.transport.session.displayName
    WireLog.logger().debug {
      decrypt(-834929522, 834940316, key.toInt()) + name + decrypt(-834929518, -834950951, key.toInt())
    }
    // A released wire (lastSeen null) is skipped even when it is over the memory limit.
    if (wireEntry.lastSeen == null) {
      WireLog.logger().debug {
        decrypt(-834929522, 834940316, key.toInt()) + name + decrypt(-834929517, 834933248, key.toInt())
      }
      return
    }
    val usedBytes = wireEntry.transport.session.usedBytes
    // A wire is removed only when it is strictly above the limit. For example, with a limit of
    // 536870912 bytes (512 MiB), a wire using 600000000 bytes is removed and logged as 572 MiB.
    if (usedBytes <= getMemoryLimit()) {
      WireLog.logger().debug {
        decrypt(-834929522, 834940316, key.toInt()) + name +
          decrypt(-834929516, 834934964, key.toInt()) + formatBytes(usedBytes) +
          decrypt(-834929515, -834937694, key.toInt()) + formatBytes(getMemoryLimit())
      }
      return
    }
    WireLog.logger().info(decrypt(-834929522, 834940316, key.toInt()) + name +
                          decrypt(-834929514, -834955463, key.toInt()) + formatBytes(usedBytes) +
                          decrypt(-834929513, -834958138, key.toInt()) + formatBytes(getMemoryLimit()))
    removeEntry(wireEntry)
  }

  fun releaseEntry(wireEntry: ConnectionWire) {
    val key = 67699512462642L
    WireLog.logger().info(decrypt(2057019898, -2057015064, key.toInt()) + wireEntry.transport.session.displayName +
                          decrypt(2057019887, -2057036694, key.toInt()))
    wireEntry.lastSeen = null
  }

  fun closeAllEntries() {
    val key = 122680760286884L
    WireLog.logger().debug { decrypt(685560442, 685558933, key.toInt()) + entries.size }
    // Despite its name, this removes only expired wires, each through disposeClient. The
    // concurrent map's iterator tolerates removal of entries while the loop is still running.
    entries.values.forEach { wireEntry ->
      disposeClient(wireEntry)
    }
  }

  private fun checkAllEntries() {
    val key = 114835203967422L
    WireLog.logger().debug { decrypt(-663378590, -663374586, key.toInt()) + entries.size }
    entries.values.forEach { wireEntry ->
      checkEntry(wireEntry)
    }
  }

  @TestOnly
  fun hasActiveClient(clientId: ClientId): Boolean = isClientExpired(clientId)

  private fun isClientExpired(clientId: ClientId): Boolean = isExpired(getEntry(clientId))

  private fun isExpired(wireEntry: ConnectionWire): Boolean {
    val key = 82525354914983L
    val name = wireEntry.transport.session.displayName
    WireLog.logger().debug {
      decrypt(-1853286289, 1853278589, key.toInt()) + name + decrypt(-1853286275, 1853265117, key.toInt())
    }
    if (timeout == null) {
      WireLog.logger().debug {
        decrypt(-1853286289, 1853278589, key.toInt()) + name + decrypt(-1853286276, -1853273384, key.toInt())
      }
      return false
    }
    val lastSeen = wireEntry.lastSeen
    if (lastSeen == null) {
      WireLog.logger().info(decrypt(-1853286289, 1853278589, key.toInt()) + name +
                            decrypt(-1853286273, 1853262028, key.toInt()))
      return false
    }
    // Here timeout is the local deadline in epoch milliseconds. It shadows the constructor's
    // Duration of the same name.
    val timeout = lastSeen + getTimeout().toMillis()
    val args = MethodResolver.arguments()
    val method: Method = MethodResolver.resolve(-761231732343345258L, key)
    val now = try {
      method.invoke(null, *args) as Long
    } catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // The wire is expired once now reaches the deadline. For example, lastSeen 1000000 plus a
    // 300000 ms timeout gives a deadline of 1300000. At now 1180000 the wire is still live, with
    // 120 seconds or 2 minutes left; minutes is the total, not a remainder.
    if (now < timeout) {
      val seconds = (timeout - now) / 1000
      val minutes = seconds / 60
      WireLog.logger().debug {
        decrypt(-1853286289, 1853278589, key.toInt()) + name +
          decrypt(-1853286274, -1853271719, key.toInt()) + seconds +
          decrypt(-1853286399, 1853266007, key.toInt()) + minutes +
          decrypt(-1853286400, -1853261132, key.toInt())
      }
      return false
    }
    WireLog.logger().info(decrypt(-1853286289, 1853278589, key.toInt()) + name +
                          decrypt(-1853286397, 1853275996, key.toInt()) + wireEntry)
    return true
  }

  private fun toMegabytes(bytes: Long): Long {
    // Integer division truncates, so 1572864 bytes gives 1 rather than 1.5.
    return bytes / 1024 / 1024
  }

  private fun formatBytes(bytesSize: Long): String {
    val key = 123856675308367L
    return "$bytesSize${decrypt(1591570403, 1591549191, key.toInt())}${toMegabytes(bytesSize)}${decrypt(1591570402, -1591556292, key.toInt())}"
  }


  /**
   * The idle timeout sets the period of both pruning loops. Without one, the period falls back to
   * the default connection timeout from the settings, converted to java.time.
   */
  private fun getIdleTimeout(): Duration = idleTimeout ?: ConnectionTimeoutSettings.default().timeout().toJavaDuration()
  private fun getTimeout(): Duration = timeout ?: error(decrypt(-1180710146, 1180700227, 29275677795870L.toInt()))

  // byte limit for entries that have a last-seen time; falls back to the settings value
  private fun getMemoryLimit(): Long = lastSeenMillis ?: ConnectionTimeoutSettings.memoryLimit().value()

  private suspend fun scheduleDelayed(lifetime: Lifetime, delay: Duration = getIdleTimeout()) {
    scheduleWithIdle(lifetime, delay, decrypt(1120194724, 1120194921, 131867260697601L.toInt())) {
      closeAllEntries()
    }
  }

  private suspend fun scheduleMemoryCheck(lifetime: Lifetime, delay: Duration = getIdleTimeout()) {
    scheduleWithIdle(lifetime, delay, decrypt(1994211608, 1994216182, 91188751412666L.toInt())) {
      checkAllEntries()
    }
  }

  private suspend fun scheduleWithIdle(lifetime: Lifetime, delay: Duration, moniker: String, runnable: () -> Unit) {
    val key = 108444950758299L
    WireLog.logger().info(decrypt(-1321504968, 1321516006, key.toInt()) + moniker +
                          decrypt(-1321504965, -1321512087, key.toInt()) + delay)
    // The loop stops when the lifetime ends or the coroutine is cancelled. The check runs before
    // the first delay.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        runnable()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        WireLog.logger().error(decrypt(-1321504966, 1321509178, key.toInt()) + moniker +
                               decrypt(-1321504971, -1321525996, key.toInt()) + e.message, e)
      }
      delay(delay)
    }
  }
}
