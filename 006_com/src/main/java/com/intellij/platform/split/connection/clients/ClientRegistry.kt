/*
 * Keeps a concurrent map from ClientId to WireEntry and runs background sweeps that drop entries
 * from it. register puts an entry in under the connection lifetime of its session, so the entry
 * goes away when that connection ends. unregister, disconnect and removeIfPresent take it out
 * early. touch and stampLastSeen record lastCheckIn, and isExpired compares that value with the
 * idle timeout. In verbose mode a loop on Dispatchers.IO unregisters entries that have been idle
 * too long. In keepAlive mode a second loop unregisters entries whose transport holds more
 * buffered bytes than the threshold. Both loops repeat every close timeout until the registry
 * lifetime ends, and all log text is decoded from a companion table on first use and then cached.
 */
package com.intellij.platform.split.connection.clients

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings as ConnectionTimeouts
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.widget.WireStatsRegistryService
import com.jetbrains.rd.platform.codeWithMe.heartbeat.HeartbeatLogger.logger
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireEntry
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.time.delay
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlin.time.toJavaDuration
import org.jetbrains.annotations.TestOnly

/**
 * The lifetime bounds the sweep coroutines, the stats registration and the unregister follow-up
 * work. keepAlive turns on the buffered-byte sweep and verbose turns on the idle sweep. A null
 * closeTimeout or expirationThreshold falls back to ConnectionTimeouts, but a null idleTimeout has
 * no fallback.
 */
class ClientRegistry(
  internal val lifetime: Lifetime,
  private val keepAlive: Boolean = true,
  private val verbose: Boolean = false,
  private val idleTimeout: Duration? = null,
  private val closeTimeout: Duration? = null,
  private val expirationThreshold: Long? = null,
) {
  /**
   * The map is concurrent because the IO sweeps iterate over it while other threads put and remove
   * entries. Its iteration is weakly consistent, so a sweep may or may not see changes made during
   * the pass.
   */
  private val entries = ConcurrentHashMap<ClientId, WireEntry>()
  /**
   * Despite the name, there is no default: reading this with a null idleTimeout throws
   * IllegalStateException. Callers either run in verbose mode, which checks it in init, or read it
   * only after isExpired has seen a non-null idleTimeout.
   */
  internal val idleTimeoutOrDefault: Duration
    get() = idleTimeout
            ?: throw IllegalStateException(decrypt(-1823183700 - 10819, 1823183700 + 1900, 7225958176267L.toInt()))

  /**
   * Falls back to ConnectionTimeouts.maxCheckInInterval(), converted from a kotlin.time Duration
   * to a java.time Duration. It serves as the period for both sweep loops.
   */
  private val closeTimeoutOrDefault: Duration
    get() = closeTimeout ?: ConnectionTimeouts.maxCheckInInterval().value.toJavaDuration()

  /**
   * A byte count compared with transport.bufferedBytes in expireEntry; a null expirationThreshold
   * falls back to the ConnectionTimeouts setting.
   */
  private val expirationThresholdOrDefault: Long
    get() = expirationThreshold ?: ConnectionTimeouts.expirationThreshold().value

  init {
    // The lambda form of debug builds the configuration message only when debug logging is
    // enabled.
    logger.debug {
      decrypt(1026671310 - (-20743).toChar().code, 1026671310 - (-26428).toChar().code, 71686272501680L.toInt()) + keepAlive +
      decrypt(1026671310 - (-20744).toChar().code, 1026671310 - (-18262).toChar().code, 71686272501680L.toInt()) + verbose +
      decrypt(1026671310 - (-20745).toChar().code, -1026671310 - -(-31221).toChar().code, 71686272501680L.toInt()) +
      idleTimeout?.let { Formats.formatDuration(it) } +
      decrypt(1026671310 - (-20738).toChar().code, -1026671310 - -25868, 71686272501680L.toInt()) +
      closeTimeout?.let { Formats.formatDuration(it) } +
      decrypt(1026671310 - (-20739).toChar().code, -1026671310 - -21534, 71686272501680L.toInt()) + expirationThreshold
    }
    lifetime.onTermination { logger.info(decrypt(-860605620 - -9830, 860605620 + 7435, 41516014472602L.toInt())) }
    // Registers this registry with the stats service under the registry lifetime, before either
    // sweep starts.
    WireStatsRegistryService.getInstance().add(lifetime, this)
    if (verbose) {
      // fails early when no idle timeout is configured
      idleTimeoutOrDefault
      // The loop coroutine is launched on the registry lifetime, so it is cancelled when that
      // lifetime terminates.
      lifetime.launch(Dispatchers.IO) {
        checkAllEntriesPeriodically(lifetime, closeTimeoutOrDefault)
      }
    }
    if (keepAlive) {
      // The expiry sweep also waits closeTimeoutOrDefault between passes, the same period as the
      // idle sweep.
      lifetime.launch(Dispatchers.IO) {
        expireAllPeriodically(lifetime, closeTimeoutOrDefault)
      }
    }
  }

  fun size(): Int = entries.size

  /**
   * Logs at info on every call, together with the result.
   */
  fun contains(clientId: ClientId): Boolean {
    val present = entries.containsKey(clientId)
    logger.info(decrypt(-1299690120 - 5768, 1299690120 + 1429, 127325605192349L.toInt()) + clientId.value +
                decrypt(-1299690120 - 5765, -1299690120 - 8620, 127325605192349L.toInt()) + present)
    return present
  }

  /**
   * Unlike find, an unknown id throws IllegalStateException. disconnect and isExpiredById rely on
   * this to fail loudly.
   */
  fun getOrThrow(clientId: ClientId): WireEntry =
    find(clientId)
    ?: throw IllegalStateException(
      decrypt(-1491183390 - 30363, 1491183390 + (-10998).toChar().code, 137165566785071L.toInt()) + clientId.value +
      decrypt(-1491183390 - 30364, 1491183390 + (-17796).toChar().code, 137165566785071L.toInt()))

  /**
   * A single map lookup that returns null when the id is absent. getOrCreate, wireState, touch,
   * expire and removeIfPresent all go through it, so each of them logs this lookup at info.
   */
  fun find(clientId: ClientId): WireEntry? {
    val entry = entries[clientId]
    logger.info(decrypt(-1496688330 - -25394, -1496688330 - -(-28465).toChar().code, 10837699160066L.toInt()) + clientId.value +
                decrypt(-1496688330 - -25395, -1496688330 - -25849, 10837699160066L.toInt()) + entry)
    return entry
  }

  /**
   * Builds a new list. The predicate sees each key with its entry, and the map values are
   * non-null, so every entry that passes the predicate is kept.
   */
  fun filter(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> =
    entries.filter { filter(it.key, it.value) }.mapNotNull { it.value }

  /**
   * Returns null in two cases: no entry is registered for the id, or the entry's transport has no
   * info yet. Each case logs its own message.
   */
  fun wireState(clientId: ClientId): TransportInfo? {
    logger.info(decrypt(1558422300 - (-27717).toChar().code, -1558422300 - -21985, 111044821048084L.toInt()) + clientId.value)
    val wireEntry = find(clientId)
    if (wireEntry == null) {
      logger.info(decrypt(1558422300 - (-27718).toChar().code, 1558422300 - 17572, 111044821048084L.toInt()) + clientId.value +
                  decrypt(1558422300 - (-27719).toChar().code, -1558422300 - -(-26551).toChar().code, 111044821048084L.toInt()))
      return null
    }
    val wireState = wireEntry.session.transport.info
    if (wireState == null) {
      logger.info(decrypt(1558422300 - (-27720).toChar().code, -1558422300 - -24169, 111044821048084L.toInt()) +
                  wireEntry.session.transport.name)
      return null
    }
    logger.info(decrypt(1558422300 - (-27721).toChar().code, -1558422300 - -27241, 111044821048084L.toInt()) + clientId.value)
    return wireState
  }

  /**
   * Synchronized so that two getOrCreate calls cannot both run creator for the same id. creator
   * runs under the lock and only when find returns null. The new entry is returned even if
   * register did not insert it because its connection lifetime had already ended. Direct register
   * calls do not take this lock.
   */
  @Synchronized
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry {
    val existing = find(clientId)
    if (existing != null) return existing

    val entry = creator()
    register(clientId, entry)
    return entry
  }

  /**
   * Copies the values into a list, so later map changes do not affect the result.
   */
  fun getAll(): List<WireEntry> = entries.values.toList()

  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val kind = wireEntry.session.transport.label
    logger.info(decrypt(108394890 - 4698, -108394890 - -3451, 132731560932173L.toInt()) + kind +
                decrypt(108394890 - 4695, -108394890 - -4886, 132731560932173L.toInt()) + clientId.value +
                decrypt(108394890 - 4696, -108394890 - -8435, 132731560932173L.toInt()))
    // Registration is tied to the session's connection lifetime, not to the registry lifetime, so
    // a closed connection removes its own mapping.
    val registrationLifetime = wireEntry.session.connection.lifetime
    // bracketIfAlive runs the first block only while the connection lifetime is alive, and runs
    // the second block when that lifetime terminates.
    registrationLifetime.bracketIfAlive(
      {
        // putIfAbsent keeps any entry already present. A second registration for the same id
        // throws and leaves the first entry in place.
        val existing = entries.putIfAbsent(clientId, wireEntry)
        if (existing != null) {
          throw IllegalStateException(
            decrypt(1000457310 + (-20472).toChar().code, 1000457310 + 29255, 28534762217551L.toInt()) + clientId.value +
            decrypt(1000457310 + (-20473).toChar().code, 1000457310 + (-24999).toChar().code, 28534762217551L.toInt()) +
            existing.session.transport.label +
            decrypt(1000457310 + (-20474).toChar().code, 1000457310 + (-26243).toChar().code, 28534762217551L.toInt()))
        }
      },
      {
        // Termination removes whatever mapping is stored under clientId, with no check on which
        // entry it is.
        entries.remove(clientId)
        logger.info(decrypt(-1990691160 - -6350, 1990691160 - 30783, 3137316805406L.toInt()) + clientId.value +
                    decrypt(-1990691160 - -6274, -1990691160 - -27242, 3137316805406L.toInt()))
      }
    )
    logger.info(decrypt(108394890 - 4693, -108394890 - -5324, 132731560932173L.toInt()) + kind +
                decrypt(108394890 - 4694, 108394890 - 14070, 132731560932173L.toInt()) + clientId.value +
                decrypt(108394890 - 4691, 108394890 - 1591, 132731560932173L.toInt()))
  }

  /**
   * Throws through getOrThrow when nothing is registered for id. Use removeIfPresent when absence
   * is expected.
   */
  fun disconnect(id: ClientId) {
    logger.info(decrypt(-1921092990 - 12520, 1921092990 + 26071, 104361036453345L.toInt()) + id.value)
    val entry = getOrThrow(id)
    unregister(entry)
  }

  /**
   * Removes by wire.session.transport.id, so it relies on the entry having been registered under
   * that same id.
   */
  private fun unregister(wire: WireEntry) {
    val client = wire.session
    entries.remove(client.transport.id)
    val kind = client.transport.label
    val clientId = wire.session.transport.id.value
    logger.info(decrypt(405399510 - (-30809).toChar().code, 405399510 - (-12460).toChar().code, 9414162953323L.toInt()) + kind +
                decrypt(405399510 - (-30808).toChar().code, 405399510 - (-9028).toChar().code, 9414162953323L.toInt()) + clientId)
    // The map removal above takes effect at once. Clearing lastCheckIn is posted to the EDT with
    // ModalityState.any(), so it runs later, can run while a modal dialog is open, and is dropped
    // if the registry lifetime has already ended.
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      wire.lastCheckIn = null
    }
  }

  /**
   * Does nothing beyond logging when the id is absent, unlike disconnect.
   */
  fun removeIfPresent(clientId: ClientId) {
    logger.info(decrypt(1619238780 - (-10907).toChar().code, -1619238780 - -(-11260).toChar().code, 83037278510672L.toInt()) +
                clientId.value)

    val wireEntry = find(clientId)
    val hasMapping = wireEntry != null
    logger.info(decrypt(1619238780 - (-10940).toChar().code, -1619238780 - -(-3117).toChar().code, 83037278510672L.toInt()) +
                clientId.value +
                decrypt(1619238780 - (-10900).toChar().code, -1619107710 + -(-7879).toChar().code, 83037278510672L.toInt()) +
                hasMapping)
    if (wireEntry == null) return
    unregister(wireEntry)
  }

  /**
   * Refreshes the heartbeat for a known id. An unknown id is logged and ignored, so nothing gets
   * registered by touching.
   */
  fun touch(id: ClientId) {
    logger.info(decrypt(277344120 + (-29386).toChar().code, 277344120 + 23773, 134273285204207L.toInt()) + id.value +
                decrypt(277344120 + (-29387).toChar().code, 277344120 + 21802, 134273285204207L.toInt()))
    val wireEntry = find(id)
    if (wireEntry == null) {
      logger.info(decrypt(277344120 + (-29425).toChar().code, -277344120 - 11680, 134273285204207L.toInt()) + id.value +
                  decrypt(277344120 + (-29388).toChar().code, -277344120 - 19629, 134273285204207L.toInt()))
      return
    }
    stampLastSeen(wireEntry)
  }

  /**
   * lastCheckIn stores wall-clock epoch milliseconds. isExpired adds the idle timeout to it, and
   * expireEntry skips any entry whose lastCheckIn is null.
   */
  fun stampLastSeen(wireEntry: WireEntry) {
    val now = System.currentTimeMillis()
    val kind = wireEntry.session.transport.label
    // The date is formatted in the system zone only for the log message; the stored value stays in
    // UTC epoch milliseconds.
    val formatted = DATE_FORMATTER.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(now))
    logger.info(decrypt(-1280160690 + -(-22816).toChar().code, -1280160690 - 19585, 110510788735267L.toInt()) + kind +
                decrypt(-1280160690 + -(-22815).toChar().code, -1280160690 - 24970, 110510788735267L.toInt()) + formatted +
                decrypt(-1280160690 + -(-22814).toChar().code, 1280160690 + (-13813).toChar().code, 110510788735267L.toInt()) + now)
    wireEntry.lastCheckIn = now
  }

  /**
   * Unregisters the entry only when isExpired returns true; otherwise it just logs.
   */
  private fun checkEntry(wireEntry: WireEntry) {
    val clientInfo = wireEntry.session.transport.label
    logger.debug {
      decrypt(-993641670 - -29377, 993641670 - (-27426).toChar().code, 5872213916083L.toInt()) + clientInfo +
      decrypt(-993641670 - -29376, -993641670 - -(-31010).toChar().code, 5872213916083L.toInt())
    }
    if (!isExpired(wireEntry)) {
      logger.debug {
        decrypt(-993641670 - -29375, 993641670 - (-27518).toChar().code, 5872213916083L.toInt()) + clientInfo +
        decrypt(-993641670 - -29374, 993641670 - (-20801).toChar().code, 5872213916083L.toInt())
      }
      return
    }

    // Reading idleTimeoutOrDefault here cannot throw, because isExpired returns true only after it
    // has seen a non-null idleTimeout.
    val formatDuration = Formats.formatDuration(idleTimeoutOrDefault)
    logger.info(decrypt(-993641670 - -29375, 993641670 - (-27518).toChar().code, 5872213916083L.toInt()) + clientInfo +
                decrypt(-993641670 - -29357, -993641670 - -(-30832).toChar().code, 5872213916083L.toInt()) + formatDuration +
                decrypt(-993641670 - -29356, 993641670 - (-15751).toChar().code, 5872213916083L.toInt()))
    unregister(wireEntry)
  }

  private fun expireEntry(wireEntry: WireEntry) {
    val clientInfo = wireEntry.session.transport.label
    logger.debug {
      decrypt(-1173862920 - -6614, 1173862920 + 2155, 18628447013764L.toInt()) + clientInfo +
      decrypt(-1173862920 - -6618, -1173862920 - 3183, 18628447013764L.toInt())
    }

    // An entry with no lastCheckIn is exempt from the size check, whether it was never touched or
    // was reset by clearLease or unregister.
    if (wireEntry.lastCheckIn == null) {
      logger.debug {
        decrypt(-1173862920 - -6614, 1173862920 + 2155, 18628447013764L.toInt()) + clientInfo +
        decrypt(-1173862920 - -6619, 1173862920 + 13780, 18628447013764L.toInt())
      }
      return
    }

    val socketSize = wireEntry.session.transport.bufferedBytes
    // The comparison is strict. With a threshold of 1048576, an entry buffering exactly 1048576
    // bytes stays and one buffering 1048577 bytes is unregistered.
    if (socketSize > expirationThresholdOrDefault) {
      logger.info(decrypt(-1173862920 - -6614, 1173862920 + 2155, 18628447013764L.toInt()) + clientInfo +
                  decrypt(-1173862920 - -6622, -1173862920 - -13819, 18628447013764L.toInt()) + describeSize(socketSize) +
                  decrypt(-1173862920 - -6623, -1173862920 - 13423, 18628447013764L.toInt()) + describeSize(expirationThresholdOrDefault))
      unregister(wireEntry)
    }
    else {
      logger.debug {
        decrypt(-1173862920 - -6614, 1173862920 + 2155, 18628447013764L.toInt()) + clientInfo +
        decrypt(-1173862920 - -6620, 1173862920 + 16417, 18628447013764L.toInt()) + describeSize(socketSize) +
        decrypt(-1173862920 - -6621, 1173862920 - 2537, 18628447013764L.toInt()) + describeSize(expirationThresholdOrDefault)
      }
    }
  }

  /**
   * Iterating ConcurrentHashMap values while checkEntry removes entries does not throw
   * ConcurrentModificationException.
   */
  fun checkAllEntries() {
    logger.debug {
      decrypt(1113963930 + (-13057).toChar().code, -1113963930 + -(-8189).toChar().code, 11483628527301L.toInt()) + entries.size
    }
    entries.values.forEach { checkEntry(it) }
  }

  private fun expireAll() {
    logger.debug { decrypt(2007205980 - 1348, -2007205980 - 17217, 126978700891974L.toInt()) + entries.size }
    // expireEntry may unregister entries during this pass, and the map allows that while it is
    // being iterated.
    entries.values.forEach { expireEntry(it) }
  }

  /**
   * Ignores unknown ids. It does not remove the entry; it only clears the lease through
   * clearLease.
   */
  fun expire(id: ClientId) {
    find(id)?.let { clearLease(it) }
  }

  fun clearLease(wireEntry: WireEntry) {
    logger.info(decrypt(-581688660 - -(-22348).toChar().code, 581688660 - (-31113).toChar().code, 140471782022954L.toInt()) +
                wireEntry.session.transport.label +
                decrypt(-581688660 - -(-22327).toChar().code, -581688660 - -(-11655).toChar().code, 140471782022954L.toInt()))
    // A null lastCheckIn makes isExpired return false and makes expireEntry skip the entry until
    // the next touch.
    wireEntry.lastCheckIn = null
  }

  @TestOnly
  fun isExpiredForTest(clientId: ClientId): Boolean = isExpiredById(clientId)

  private fun isExpiredById(id: ClientId): Boolean =
    isExpired(getOrThrow(id))

  // Returns true once the idle timeout has passed since the entry was last seen.
  private fun isExpired(wireEntry: WireEntry): Boolean {
    val clientInfo = wireEntry.session.transport.label
    logger.debug {
      decrypt(1804178550 - (-17337).toChar().code, -1804178550 - -(-9720).toChar().code, 93181806316645L.toInt()) + clientInfo +
      decrypt(1804178550 - (-17351).toChar().code, -1804178550 - -(-15100).toChar().code, 93181806316645L.toInt())
    }
    // Without an idle timeout, no entry ever counts as expired.
    if (idleTimeout == null) {
      logger.debug {
        decrypt(1804178550 - (-17337).toChar().code, -1804178550 - -(-9720).toChar().code, 93181806316645L.toInt()) + clientInfo +
        decrypt(1804178550 - (-17350).toChar().code, 1804178550 - (-12242).toChar().code, 93181806316645L.toInt())
      }
      return false
    }
    val lastSeen = wireEntry.lastCheckIn
    // An entry that was never touched, or whose lease was cleared, is treated as live.
    if (lastSeen == null) {
      logger.info(decrypt(1804178550 - (-17337).toChar().code, -1804178550 - -(-9720).toChar().code, 93181806316645L.toInt()) +
                  clientInfo +
                  decrypt(1804178550 - (-17353).toChar().code, 1804178550 - (-600).toChar().code, 93181806316645L.toInt()))
      return false
    }
    // Example: lastSeen 1000000 and a 30 s timeout give an expiration of 1030000. At now 1010000
    // the entry is still live, and at now 1030000 or later it is expired.
    val expiration = lastSeen + idleTimeoutOrDefault.toMillis()
    val now = System.currentTimeMillis()
    if (now < expiration) {
      val remaining = expiration - now
      // Integer division truncates: 125000 ms left becomes 125 s and then 2 min, and these are
      // used only in the log.
      val remainingSeconds = remaining / 1000
      val remainingMin = remainingSeconds / 60
      logger.debug {
        decrypt(1804178550 - (-17337).toChar().code, -1804178550 - -(-9720).toChar().code, 93181806316645L.toInt()) + clientInfo +
        decrypt(1804178550 - (-17352).toChar().code, -1804178550 - -(-19084).toChar().code, 93181806316645L.toInt()) +
        remainingSeconds +
        decrypt(1804178550 - (-17355).toChar().code, -1804178550 - -(-21595).toChar().code, 93181806316645L.toInt()) +
        remainingMin +
        decrypt(1804178550 - (-17354).toChar().code, 1804178550 - (-26005).toChar().code, 93181806316645L.toInt())
      }
      return false
    }
    logger.info(decrypt(1804178550 - (-17337).toChar().code, -1804178550 - -(-9720).toChar().code, 93181806316645L.toInt()) +
                clientInfo +
                decrypt(1804178550 - (-17357).toChar().code, 1804178550 - (-19568).toChar().code, 93181806316645L.toInt()) +
                wireEntry)
    return true
  }

  /**
   * This loop runs only in verbose mode; init starts it with closeTimeoutOrDefault.
   */
  private suspend fun checkAllEntriesPeriodically(lifetime: Lifetime, delay: Duration = closeTimeoutOrDefault) {
    runPeriodically(lifetime, delay,
                    decrypt(554295030 + (-22127).toChar().code, -554295030 + -(-12009).toChar().code, 94192373423264L.toInt())) {
      checkAllEntries()
    }
  }

  /**
   * Internal, so it can also be started from outside init; init starts it only in keepAlive mode.
   */
  internal suspend fun expireAllPeriodically(lifetime: Lifetime, delay: Duration = closeTimeoutOrDefault) {
    runPeriodically(lifetime, delay, decrypt(1823839050 - 4719, 1823839050 + 7589, 37699399079163L.toInt())) {
      expireAll()
    }
  }

  /**
   * The action runs at once and then after each delay. The loop condition is checked before every
   * pass, so the loop stops once the lifetime terminates or the coroutine is cancelled.
   */
  private suspend fun runPeriodically(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    logger.info(decrypt(-883542870 - -18338, 883542870 + 7891, 59245662414957L.toInt()) + moniker +
                decrypt(-883542870 - -18341, -883542870 - -739, 59245662414957L.toInt()) + delay)
    while (lifetime.isAlive && currentCoroutineContext().isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        throw e
      }
      catch (e: Throwable) {
        logger.error(decrypt(-883542870 - -18340, -883542870 - -6732, 59245662414957L.toInt()) + moniker +
                     decrypt(-883542870 - -18327, -883542870 - 2843, 59245662414957L.toInt()) + e.message, e)
      }
      // The java.time overload of delay suspends the coroutine and can be cancelled.
      delay(delay)
    }
  }

  /**
   * Returns the raw byte count followed by whole megabytes, wrapped in table text.
   */
  private fun describeSize(bytes: Long): String {
    val megaBytes = toMegabytes(bytes)
    return bytes.toString() + decrypt(-1551082380 - -12703, -1551082380 - -22148, 105339918965309L.toInt()) + megaBytes +
           decrypt(-1551082380 - -12702, 1551082380 - 23276, 105339918965309L.toInt())
  }

  /**
   * Both divisions truncate: 5767168 bytes gives 5, and 1048575 bytes gives 0.
   */
  private fun toMegabytes(bytes: Long): Long = bytes / 1024 / 1024

  companion object {
    /**
     * Both unpack calls fill the same 82 slots. The second call starts at the index returned by
     * the first, so their chunks follow one another.
     */
    private val ENCRYPTED: Array<String?> = arrayOfNulls<String>(82).also {
      val count = unpack("", 8, 47, it, 0)
      unpack("", 26, 1, it, count)
    }
    /**
     * A cache with one slot per table index, filled lazily by decrypt.
     */
    private val DECRYPTED = arrayOfNulls<String>(82)
    /**
     * The formatter has no zone of its own; stampLastSeen adds the system zone each time it is
     * used.
     */
    private val DATE_FORMATTER: DateTimeFormatter =
      DateTimeFormatter.ofPattern(decrypt(2058716490 - 7498, -2058716490 - -32767, 51838196562997L.toInt()))

    // Splits a packed table of length-prefixed chunks and unmasks each chunk.
    private fun unpack(packed: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
      var count = start
      if (packed.isEmpty()) return count
      var position = 0
      var length = firstLength
      // The first chunk's length comes from firstLength. Every later chunk is preceded by one char
      // whose code gives that chunk's length.
      while (true) {
        val chars = packed.substring(position, position + length).toCharArray()
        var index = 0
        do {
          // Each char is XORed with the key and with a seven-step mask. The mask index restarts at
          // zero for every chunk.
          chars[index] = (chars[index].code xor (key xor maskFor(index % 7))).toChar()
          index++
        }
        while (index < chars.size)
        target[count++] = String(chars).intern()
        position += length
        // Returns the next free index in target, so a following unpack call can continue from
        // there.
        if (position >= packed.length) return count
        length = packed[position].code
        position++
      }
    }

    /**
     * The mask for slot index % 7; slot 6 takes the else branch.
     */
    private fun maskFor(slot: Int): Int = when (slot) {
      0 -> 61
      1 -> 13
      2 -> 49
      3 -> 40
      4 -> 14
      5 -> 50
      else -> 54
    }

    /**
     * decrypt passes the low byte of the first table char, so the marker is always within 0..255.
     * Marker 255 takes the else branch.
     */
    private fun seedFor(marker: Int): Int = when (marker) {
      0 -> 176
      1 -> 224
      2 -> 2
      3 -> 229
      4 -> 66
      5 -> 57
      6 -> 59
      7 -> 14
      8 -> 28
      9 -> 221
      10 -> 170
      11 -> 19
      12 -> 121
      13 -> 181
      14 -> 124
      15 -> 133
      16 -> 150
      17 -> 22
      18 -> 119
      19 -> 90
      20 -> 120
      21 -> 123
      22 -> 97
      23 -> 136
      24 -> 255
      25 -> 231
      26 -> 222
      27 -> 220
      28 -> 142
      29 -> 187
      30 -> 78
      31 -> 126
      32 -> 3
      33 -> 25
      34 -> 32
      35 -> 125
      36 -> 242
      37 -> 24
      38 -> 146
      39 -> 250
      40 -> 89
      41 -> 201
      42 -> 116
      43 -> 166
      44 -> 107
      45 -> 168
      46 -> 206
      47 -> 100
      48 -> 235
      49 -> 169
      50 -> 92
      51 -> 11
      52 -> 180
      53 -> 138
      54 -> 182
      55 -> 249
      56 -> 140
      57 -> 27
      58 -> 223
      59 -> 94
      60 -> 210
      61 -> 238
      62 -> 211
      63 -> 42
      64 -> 203
      65 -> 225
      66 -> 91
      67 -> 165
      68 -> 93
      69 -> 8
      70 -> 104
      71 -> 243
      72 -> 151
      73 -> 40
      74 -> 226
      75 -> 129
      76 -> 245
      77 -> 17
      78 -> 10
      79 -> 253
      80 -> 61
      81 -> 16
      82 -> 244
      83 -> 232
      84 -> 83
      85 -> 156
      86 -> 105
      87 -> 204
      88 -> 192
      89 -> 233
      90 -> 58
      91 -> 41
      92 -> 114
      93 -> 72
      94 -> 122
      95 -> 34
      96 -> 46
      97 -> 31
      98 -> 73
      99 -> 230
      100 -> 69
      101 -> 145
      102 -> 63
      103 -> 7
      104 -> 75
      105 -> 158
      106 -> 174
      107 -> 95
      108 -> 234
      109 -> 13
      110 -> 139
      111 -> 86
      112 -> 68
      113 -> 18
      114 -> 213
      115 -> 99
      116 -> 6
      117 -> 132
      118 -> 130
      119 -> 15
      120 -> 37
      121 -> 167
      122 -> 67
      123 -> 81
      124 -> 21
      125 -> 215
      126 -> 103
      127 -> 109
      128 -> 175
      129 -> 143
      130 -> 50
      131 -> 218
      132 -> 212
      133 -> 252
      134 -> 195
      135 -> 79
      136 -> 74
      137 -> 239
      138 -> 147
      139 -> 51
      140 -> 43
      141 -> 60
      142 -> 193
      143 -> 199
      144 -> 101
      145 -> 214
      146 -> 247
      147 -> 96
      148 -> 117
      149 -> 82
      150 -> 200
      151 -> 98
      152 -> 53
      153 -> 56
      154 -> 228
      155 -> 188
      156 -> 248
      157 -> 172
      158 -> 161
      159 -> 197
      160 -> 33
      161 -> 12
      162 -> 23
      163 -> 52
      164 -> 163
      165 -> 131
      166 -> 70
      167 -> 45
      168 -> 184
      169 -> 205
      170 -> 29
      171 -> 112
      172 -> 115
      173 -> 134
      174 -> 155
      175 -> 186
      176 -> 88
      177 -> 148
      178 -> 219
      179 -> 1
      180 -> 183
      181 -> 102
      182 -> 177
      183 -> 254
      184 -> 207
      185 -> 128
      186 -> 194
      187 -> 135
      188 -> 36
      189 -> 77
      190 -> 35
      191 -> 237
      192 -> 209
      193 -> 76
      194 -> 9
      195 -> 62
      196 -> 80
      197 -> 246
      198 -> 84
      199 -> 141
      200 -> 44
      201 -> 251
      202 -> 85
      203 -> 47
      204 -> 164
      205 -> 137
      206 -> 190
      207 -> 38
      208 -> 154
      209 -> 162
      210 -> 198
      211 -> 87
      212 -> 64
      213 -> 196
      214 -> 4
      215 -> 153
      216 -> 30
      217 -> 65
      218 -> 152
      219 -> 217
      220 -> 48
      221 -> 108
      222 -> 110
      223 -> 55
      224 -> 113
      225 -> 54
      226 -> 5
      227 -> 159
      228 -> 236
      229 -> 118
      230 -> 144
      231 -> 171
      232 -> 39
      233 -> 0
      234 -> 106
      235 -> 20
      236 -> 216
      237 -> 240
      238 -> 179
      239 -> 208
      240 -> 227
      241 -> 157
      242 -> 189
      243 -> 202
      244 -> 191
      245 -> 178
      246 -> 71
      247 -> 173
      248 -> 160
      249 -> 241
      250 -> 149
      251 -> 127
      252 -> 111
      253 -> 185
      254 -> 26
      else -> 49
    }

    // Resolves an entry of the string table and caches the result.
    private fun decrypt(id: Int, salt: Int, key: Int): String {
      // XOR with the key and a constant, keeping the low 16 bits, yields the table index. Every
      // call must land in 0..81 or the array access throws.
      val index = (id xor key xor 0xffffd464.toInt()) and 0xffff
      DECRYPTED[index]?.let { return it }
      // A slot with no table entry returns the empty string without caching it, so later calls
      // look it up again.
      val chars = (ENCRYPTED[index] ?: return "").toCharArray()
      val seed = seedFor(chars[0].code and 0xff)
      // Two running keys are taken from the low and second bytes of salt xor key, each reduced by
      // the seed and wrapped into 0..255. Example: a byte value of 10 with seed 20 gives -10,
      // which becomes 246.
      val mixed = salt xor key
      var even = (mixed and 0xff) - seed
      if (even < 0) even += 256
      var odd = ((mixed and 0xffff) ushr 8) - seed
      if (odd < 0) odd += 256
      // Even and odd positions use separate running keys. After each char its key is rotated right
      // by 3 within 8 bits and XORed with the decoded char, so each char depends on the earlier
      // decoded chars of the same parity. Example: rotating 1 gives 32.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor even).toChar()
          even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
        }
      }
      // The result is interned and cached, so repeat calls with the same index return the same
      // String instance.
      val decoded = String(chars).intern()
      DECRYPTED[index] = decoded
      return decoded
    }
  }
}
