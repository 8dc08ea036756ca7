/*
 * Keeps a concurrent map from ClientId to WireEntry, where an entry stays listed while its
 * connection lifetime is alive or until a caller or a background sweep unregisters it. When
 * autoStart is set, construction launches an IO coroutine on the registry lifetime that evicts
 * entries whose timestamp plus the configured delay has passed. When verbose is set, it launches
 * another that evicts started entries whose session lastUsed value is above a byte threshold.
 * Unregistering removes the map entry and then disposes the entry state on the EDT. Timestamps are
 * set by updateTimestamp or touchClient and cleared by detach, and a null timestamp exempts an
 * entry from both sweeps. Log and error text is read from a companion table of encoded strings,
 * decoded on first use.
 */
package com.intellij.platform.split.connection.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.util.text.Formats
import com.intellij.platform.split.connection.config.options.defaults.ConnectionSettings
import com.intellij.platform.split.connection.creators.RemoteSession
import com.jetbrains.codeWithMe.model.ReflectiveCalls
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
 * Holds the set of live [WireEntry] objects.  Cleans up dead clients by dropping stale
 * entries when [evictAllExpired] fires.
 */
class WireEntryRegistry(
  private val lifetime: Lifetime,
  private val verbose: Boolean = true,
  private val autoStart: Boolean = false,
  private val delay: Duration? = null,
  private val timeout: Duration? = null,
  private val threshold: Long? = null,
) {
  /**
   * Keyed by ClientId. Writes go through putIfAbsent in register and through remove in unregister
   * or on connection termination, so readers can iterate it while sweeps remove entries.
   */
  private val entries: ConcurrentHashMap<ClientId, WireEntry> = ConcurrentHashMap<ClientId, WireEntry>()
  init {
    // The Long literal is cut to its low 32 bits by toInt. Each decrypt call combines it with an
    // id to choose a table slot and with a seed to build the character key.
    val salt = 130264608374829L.toInt()
    val logger = logger()
    // The guard skips decoding and string building when debug is off. A null delay or timeout
    // makes the safe call yield null, which string concatenation prints as "null".
    if (logger.isDebugEnabled()) {
      logger.debug(decrypt(1749653430 + 41066, 1749653430 + 26773, salt) + verbose +
                   decrypt(1749653430 + 41069, -1749653430 - 29889, salt) + autoStart +
                   decrypt(1749653430 + 41068, -1749653430 - 29908, salt) + delay?.let { Formats.formatDuration(it) } +
                   decrypt(1749653430 + 41071, -1749653430 - 29342, salt) + timeout?.let { Formats.formatDuration(it) } +
                   decrypt(1749653430 + 41070, -1749653430 - 31963, salt) + threshold)
    }

    // Registered before the loops start, so termination is logged even if getDelay throws just
    // below.
    lifetime.onTermination { logTermination() }

    if (autoStart) {
      // The IllegalStateException from getDelay leaves the constructor, so a registry with
      // autoStart but no delay is never returned to the caller.
      getDelay() // fails early when delay is not set
      // The interval between sweeps comes from getTimeout, that is the timeout argument or
      // ConnectionSettings. The delay is only the age at which an entry counts as expired.
      lifetime.launch(Dispatchers.IO) {
        runExpiryLoop(lifetime)
      }
    }

    if (verbose) {
      // This sweep does not depend on autoStart. Because verbose defaults to true, a registry
      // built with default arguments runs the unused sweep but not the expiry sweep.
      lifetime.launch(Dispatchers.IO) {
        runUnusedLoop(lifetime)
      }
    }
  }

  val size: Int
    get() = entries.size

  /**
   * Logs every membership check at info level together with its result.
   */
  fun hasKey(clientId: ClientId): Boolean = entries.containsKey(clientId).also {
    val salt = 139554499269055L.toInt()
    logger().info(decrypt(1873121370 - 59040, -1873121370 + 48243, salt) + clientId.value +
                  decrypt(1873121370 - 59041, 1873121370 - 48635, salt) + it)
  }

  /**
   * Throws IllegalStateException when the client is absent. release and isExpiredById rely on this
   * instead of checking for null.
   */
  fun getEntry(clientId: ClientId): WireEntry {
    val salt = 110140044076567L.toInt()
    return findEntry(clientId) ?: error(decrypt(97253940 + 25571, 97253940 + 24808, salt) + clientId.value +
                                        decrypt(97253940 + 25570, -97253940 - 4895, salt))
  }

  /**
   * Logs the looked-up entry, or null, at info level on each call. Most lookups in this class go
   * through here.
   */
  fun findEntry(clientId: ClientId): WireEntry? = entries[clientId].also {
    val salt = 128006645036891L.toInt()
    logger().info(decrypt(560193180 + 45245, -560193180 - 42053, salt) + clientId.value +
                  decrypt(560193180 + 45244, -560193180 - 46130, salt) + it)
  }

  /**
   * Returns a new list of the entries whose key and value satisfy the predicate. The predicate
   * runs over a weakly consistent view of the map, so concurrent registrations may or may not be
   * seen.
   */
  fun findEntries(filter: (ClientId, WireEntry) -> Boolean): List<WireEntry> =
    entries.filter { (clientId, entry) -> filter(clientId, entry) }.mapNotNull { it.value }

  /**
   * Returns null in two distinct cases, with a separate log line for each: no entry is registered,
   * or the entry's session has no remoteSession.
   */
  fun findRemoteSession(clientId: ClientId): RemoteSession? {
    val salt = 2344378527514L.toInt()
    logger().info(decrypt(673568730 + 65325, -673568730 - 46441, salt) + clientId.value)
    val entry = findEntry(clientId)
    if (entry == null) {
      logger().info(decrypt(673568730 + 65322, 673568730 + 55148, salt) + clientId.value +
                    decrypt(673568730 + 65323, -673699800 + 60398, salt))
      return null
    }
    val session = entry.state.session.remoteSession
    if (session == null) {
      logger().info(decrypt(673568730 + 65320, 673568730 + 43311, salt) + entry.state.session.name)
      return null
    }
    logger().info(decrypt(673568730 + 65321, -673568730 - 43870, salt) + clientId.value)
    return session
  }

  /**
   * The lock is the registry instance, so the lookup and the creation are atomic only against
   * other getOrCreate calls. A concurrent direct register for the same id can still win, and then
   * register throws here. If creator throws, nothing is stored. Storing is done by register, and
   * the created entry is returned either way.
   */
  @Synchronized
  fun getOrCreate(clientId: ClientId, creator: () -> WireEntry): WireEntry =
    findEntry(clientId) ?: creator().also { register(clientId, it) }

  /**
   * Copies the values into a new list, so callers can iterate while entries are removed.
   */
  fun getAllEntries(): List<WireEntry> = entries.values.toList()

  /**
   * Logs before and after the bracket. The second line is written even when the bracket stores
   * nothing.
   */
  fun register(clientId: ClientId, wireEntry: WireEntry) {
    val salt = 119827628645567L.toInt()
    val name = wireEntry.state.session.displayName
    logger().info(decrypt(1958972220 - 42642, -1958972220 + 59634, salt) + name +
                  decrypt(1958972220 - 42643, 1958972220 - 38946, salt) + clientId.value +
                  decrypt(1958972220 - 42644, -1958972220 + 64898, salt))
    // Ties membership to the entry's connection lifetime. The first lambda stores the entry, and
    // the second runs when that lifetime terminates. For example, a session registered under id A
    // drops out of the map as soon as its connection lifetime ends, without any explicit call.
    wireEntry.state.connection.lifetime.bracketIfAlive({
      // putIfAbsent keeps the first registration. A second register for the same id throws
      // IllegalStateException naming the session already stored, and the map is left unchanged.
      val previous = entries.putIfAbsent(clientId, wireEntry)
      if (previous != null) {
        val lambdaSalt = 57056082185382L.toInt()
        throw IllegalStateException(decrypt(-1736546430 - 62107, -1736677500 + 40176, lambdaSalt) + clientId.value +
                                    decrypt(-1736546430 - 62110, 1736677500 - 41089, lambdaSalt) +
                                    previous.state.session.displayName +
                                    decrypt(-1736546430 - 62109, 1736546430 + 63207, lambdaSalt))
      }
    }, {
      // Removes by key alone, so whatever entry is stored under this clientId when the connection
      // ends is the one dropped.
      entries.remove(clientId)
      val lambdaSalt = 12542186807353L.toInt()
      logger().info(decrypt(-882232170 - 56413, -882232170 - 55140, lambdaSalt) + clientId.value +
                    decrypt(-882232170 - 56369, -882232170 - 49958, lambdaSalt))
    })
    logger().info(decrypt(1958972220 - 42637, 1958972220 - 37130, salt) + name +
                  decrypt(1958972220 - 42638, -1958841150 - 64996, salt) + clientId.value +
                  decrypt(1958972220 - 42639, -1958972220 + 54147, salt))
  }

  /**
   * Unlike removeClient, this throws through getEntry when the id is not registered.
   */
  fun release(id: ClientId) {
    val salt = 135872901864698L.toInt()
    logger().info(decrypt(-1611374580 - 64291, -1611505650 + 58236, salt) + id.value)
    unregister(getEntry(id))
  }

  /**
   * Removes by the session's own clientId, which is not necessarily the key passed to register.
   * removed is null when the entry was already gone, for example after connection termination, and
   * that null is what dispose receives.
   */
  private fun unregister(entry: WireEntry) {
    val salt = 26122982633807L.toInt()
    val state = entry.state
    val removed = entries.remove(state.session.clientId)
    val name = state.session.displayName
    logger().info(decrypt(-991544550 - 12727, 991544550 + 15091, salt) + name +
                  decrypt(-991544550 - 12728, 991544550 - 5053, salt) + entry.state.session.clientId.value)
    // Disposal runs on the EDT under ModalityState.any(), so it is not held back by an open modal
    // dialog. The coroutine is scoped to the registry lifetime rather than the entry's connection
    // lifetime, and unregister returns before disposal happens.
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      state.dispose(removed)
    }
  }

  /**
   * Unregisters the client if it is registered.
   */
  fun removeClient(clientId: ClientId) {
    val salt = 3001404676116L.toInt()
    logger().info(decrypt(777507240 - 29037, -777507240 + 29089, salt) + clientId.value)
    val entry = findEntry(clientId)
    logger().info(decrypt(777507240 - 29076, 777507240 - 27785, salt) + clientId.value +
                  decrypt(777507240 - 29036, 777507240 - 26806, salt) + (entry != null))
    // An unknown client is a no-op here. The lookup result is logged just above.
    if (entry == null) return
    unregister(entry)
  }

  /**
   * Refresh the timestamp for the client identified by [id].
   * Ignored when the client is no longer registered.
   */
  fun touchClient(id: ClientId) {
    val salt = 127498687851302L.toInt()
    logger().info(decrypt(1711249920 + 30991, 1711249920 + 56205, salt) + id.value +
                  decrypt(1711249920 + 30988, -1711249920 - 29138, salt))
    // The return inside run exits touchClient itself, so an unregistered id leaves every timestamp
    // untouched.
    val entry = findEntry(id) ?: run {
      logger().info(decrypt(1711249920 + 31014, 1711249920 + 31789, salt) + id.value +
                    decrypt(1711249920 + 30989, -1711249920 - 53447, salt))
      return
    }
    updateTimestamp(entry)
  }

  fun updateTimestamp(wireEntry: WireEntry) {
    val salt = 48812837473987L
    // The reflective call takes no explicit receiver and its result is cast to Long, so any other
    // return type fails with ClassCastException. The value is treated as epoch milliseconds both
    // for formatting and for the expiry check in isExpired.
    val arguments = ReflectiveCalls.arguments()
    val method = ReflectiveCalls.method(-8135812573097197599L, salt)
    val now = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception raised inside the invoked method, so callers see that failure and
      // not the reflection wrapper.
      throw e.targetException
    }
    // The system time zone affects only the log text. The stored timestamp stays in raw
    // milliseconds.
    val formatted = timeFormatter
      .withZone(ZoneId.systemDefault())
      .format(Instant.ofEpochMilli(now))
    logger().info(decrypt(-534110250 - 59632, -534110250 - 65412, salt.toInt()) + wireEntry.state.session.displayName +
                  decrypt(-534110250 - 59633, 534241320 - 65475, salt.toInt()) + formatted +
                  decrypt(-534110250 - 59634, 534110250 + 52650, salt.toInt()) + now)
    // A non-null timestamp marks the entry as started. From then on, evictIfUnused examines it and
    // isExpired measures its age.
    wireEntry.timestamp = now
  }

  /**
   * Unregister the client when its timestamp is older than the configured delay.
   */
  private fun evictIfExpired(wireEntry: WireEntry) {
    val salt = 102393810376778L.toInt()
    if (logger().isDebugEnabled()) {
      logger().debug(decrypt(-1790022990 - 2632, -1790022990 - 17129, salt) + wireEntry.state.session.displayName +
                     decrypt(-1790022990 - 2631, 1790022990 - 4002, salt))
    }

    if (!isExpired(wireEntry)) {
      if (logger().isDebugEnabled()) {
        logger().debug(decrypt(-1790022990 - 2634, -1790022990 - 9751, salt) + wireEntry.state.session.displayName +
                       decrypt(-1790022990 - 2633, 1790022990 + 7561, salt))
      }
      return
    }

    // getDelay cannot throw at this point, because isExpired returns true only after confirming
    // that delay is non-null.
    val timeout = Formats.formatDuration(getDelay())
    logger().info(decrypt(-1790022990 - 2634, -1790022990 - 9751, salt) + wireEntry.state.session.displayName +
                  decrypt(-1790022990 - 2620, -1790022990 - 24479, salt) + timeout +
                  decrypt(-1790022990 - 2619, -1790022990 - 16535, salt))

    unregister(wireEntry)
  }

  /**
   * Unregister a started client whose size exceeds the configured threshold.
   */
  private fun evictIfUnused(wireEntry: WireEntry) {
    val salt = 31293652880302L.toInt()
    if (logger().isDebugEnabled()) {
      logger().debug(decrypt(-521134320 - 11140, -521134320 - 18321, salt) + wireEntry.state.session.displayName +
                     decrypt(-521134320 - 11136, -521134320 - 28954, salt))
    }
    // Entries never timestamped, or reset by detach, are skipped before their session's lastUsed
    // is read.
    if (wireEntry.timestamp == null) { // Not started yet
      if (logger().isDebugEnabled()) {
        logger().debug(decrypt(-521134320 - 11140, -521134320 - 18321, salt) + wireEntry.state.session.displayName +
                       decrypt(-521134320 - 11135, -521134320 - 31998, salt))
      }
      return
    }
    val lastUsed = wireEntry.state.session.lastUsed
    // Both values are raw byte counts, and equality is not an eviction. With a threshold of
    // 104857600, a lastUsed of 104857600 is kept and 104857601 is unregistered. The threshold is
    // the constructor argument or, failing that, ConnectionSettings.threshold().
    if (lastUsed <= getThreshold()) {
      if (logger().isDebugEnabled()) {
        logger().debug(decrypt(-521134320 - 11140, -521134320 - 18321, salt) + wireEntry.state.session.displayName +
                       decrypt(-521134320 - 11130, -521134320 - 35069, salt) + lastUsed.describeBytes() +
                       decrypt(-521134320 - 11129, -521134320 - 23122, salt) + getThreshold().describeBytes())
      }
      return
    }
    // describeBytes renders the raw count followed by whole megabytes for the log message below.
    val bytesSize = lastUsed.describeBytes()

    logger().info(decrypt(-521134320 - 11140, -521134320 - 18321, salt) + wireEntry.state.session.displayName +
                  decrypt(-521134320 - 11132, 521134320 + 11017, salt) + bytesSize +
                  decrypt(-521134320 - 11131, -521134320 - 11358, salt) + getThreshold().describeBytes())

    unregister(wireEntry)
  }

  /**
   * Public, so the expiry check can also be triggered outside the loop. Iterating
   * ConcurrentHashMap values while unregister removes entries does not throw
   * ConcurrentModificationException, and entries added mid-sweep may or may not be visited.
   */
  fun evictAllExpired() {
    val salt = 123040360122418L.toInt()
    logger().debug(decrypt(1863028980 - 41198, -1863028980 + 46647, salt) + entries.size)
    for (entry in entries.values) {
      evictIfExpired(entry)
    }
  }

  /**
   * Same iteration rules as evictAllExpired, applied to the size check in evictIfUnused.
   */
  private fun evictAllUnused() {
    val salt = 10011798767150L.toInt()
    logger().debug(decrypt(-230027850 + 12386, 230027850 - 5765, salt) + entries.size)
    for (entry in entries.values) {
      evictIfUnused(entry)
    }
  }

  /**
   * Unknown ids are ignored silently, with only the lookup log from findEntry.
   */
  fun disconnect(id: ClientId) {
    val entry = findEntry(id) ?: return
    detach(entry)
  }

  fun detach(wireEntry: WireEntry) {
    val salt = 36782525400963L.toInt()
    logger().info(decrypt(-425453220 - 6587, -425453220 - 15882, salt) + wireEntry.state.session.displayName +
                  decrypt(-425453220 - 6568, -425453220 - 6525, salt))
    // The entry stays registered but is exempt from both sweeps until updateTimestamp is called
    // again.
    wireEntry.timestamp = null
  }

  /**
   * Throws IllegalStateException for an unregistered id, because it goes through getEntry.
   */
  @TestOnly
  fun isClientExpired(clientId: ClientId): Boolean = isExpiredById(clientId)

  private fun isExpiredById(clientId: ClientId): Boolean =
    isExpired(getEntry(clientId))

  /**
   * Returns false in three cases: no delay is configured, the entry has no timestamp, or the
   * deadline is still ahead. Only otherwise does it return true.
   */
  private fun isExpired(wireEntry: WireEntry): Boolean {
    val salt = 75110503212202L
    if (logger().isDebugEnabled()) {
      logger().debug(decrypt(-115079460 - 43604, -115079460 - 36449, salt.toInt()) + wireEntry.state.session.displayName +
                     decrypt(-115079460 - 43586, -115079460 - 41914, salt.toInt()))
    }

    // Without a delay, no entry ever expires, so the expiry sweep becomes a no-op.
    if (delay == null) {
      if (logger().isDebugEnabled()) {
        logger().debug(decrypt(-115079460 - 43604, -115079460 - 36449, salt.toInt()) + wireEntry.state.session.displayName +
                       decrypt(-115079460 - 43585, -115079460 - 65392, salt.toInt()))
      }
      return false
    }

    val timestamp = wireEntry.timestamp
    if (timestamp == null) {
      logger().info(decrypt(-115079460 - 43604, -115079460 - 36449, salt.toInt()) + wireEntry.state.session.displayName +
                    decrypt(-115079460 - 43588, -115079460 - 41063, salt.toInt()))
      return false
    }

    // diff is the deadline, that is timestamp plus delay. With a timestamp of 1000000 and a 5
    // minute delay, diff is 1300000. A now of 1200000 leaves a lag of 100000 ms, logged as 100 s
    // and 1 min, so the entry is kept. A now of 1300000 or later expires it, because equality is
    // not treated as early.
    val diff = timestamp + getDelay().toMillis()
    val arguments = ReflectiveCalls.arguments()
    val method = ReflectiveCalls.method(-1909911462245558904L, salt)
    val now = try {
      method.invoke(null, *arguments) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }

    if (now < diff) {
      val lag = diff - now
      // Integer division truncates, so these counts are whole seconds and whole minutes and only
      // feed the debug message.
      val lagSeconds = lag / 1000
      val lagMinutes = lagSeconds / 60
      if (logger().isDebugEnabled()) {
        logger().debug(decrypt(-115079460 - 43604, -115079460 - 36449, salt.toInt()) + wireEntry.state.session.displayName +
                       decrypt(-115079460 - 43587, -115079460 - 42617, salt.toInt()) + lagSeconds +
                       decrypt(-115079460 - 43510, 115079460 + 65457, salt.toInt()) + lagMinutes +
                       decrypt(-115079460 - 43509, -115079460 - 46479, salt.toInt()))
      }
      return false
    }

    logger().info(decrypt(-115079460 - 43604, -115079460 - 36449, salt.toInt()) + wireEntry.state.session.displayName +
                  decrypt(-115079460 - 43512, -115079460 - 53124, salt.toInt()) + wireEntry)
    return true
  }

  /**
   * The default interval is evaluated when the loop starts, so a later change in
   * ConnectionSettings does not affect a loop already running.
   */
  private suspend fun runExpiryLoop(lifetime: Lifetime, delay: Duration = getTimeout()) {
    runRepeating(lifetime, delay, decrypt(-1327083750 + 535, 1327083750 + 2282, 106460681464190L.toInt())) { evictAllExpired() }
  }

  private suspend fun runUnusedLoop(lifetime: Lifetime, delay: Duration = getTimeout()) {
    runRepeating(lifetime, delay, decrypt(-1080803220 - 524, -1080803220 + 2804, 120354654357032L.toInt())) { evictAllUnused() }
  }

  /**
   * The action runs before the first sleep, so each sweep fires once immediately after the
   * registry is constructed and then after every interval.
   */
  private suspend fun runRepeating(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    val salt = 119311222249948L.toInt()
    logger().info(decrypt(-1325773050 + 21135, -1325773050 + 17702, salt) + moniker +
                  decrypt(-1325773050 + 21136, -1325773050 + 32025, salt) + delay)
    // Both the registry lifetime and coroutine cancellation are checked before every round, so
    // either one ends the loop at its next iteration.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Throwable) {
        logger().error(decrypt(-1325773050 + 21137, -1325773050 + 34188, salt) + moniker +
                       decrypt(-1325773050 + 21138, -1325773050 + 39957, salt) + e.message, e)
      }
      // The sleep suspends cancellably, so lifetime termination cancelling the coroutine also
      // interrupts a pending wait.
      delay(delay)
    }
  }

  /**
   * Formats a byte count as the raw number, then the truncated megabyte value, surrounded by
   * decoded text.
   */
  private fun Long.describeBytes(): String {
    val salt = 24211079417419L.toInt()
    val mb = toMegabytes()
    return toString() + decrypt(-348777270 + 24899, 348777270 + 785, salt) + mb +
           decrypt(-348777270 + 24898, -348777270 + 15400, salt)
  }

  /**
   * Integer division drops any fraction, so 1572864 bytes, which is 1.5 MiB, reports as 1.
   */
  private fun Long.toMegabytes(): Long =
    this / 1024L / 1024L

  private fun logTermination() {
    logger().info(decrypt(-896387730 - 24516, -896387730 - 45936, 133518544760298L.toInt()))
  }

  /**
   * Falls back to ConnectionSettings only when no timeout was passed, reading the setting each
   * time it is called.
   */
  private fun getTimeout(): Duration = timeout ?: ConnectionSettings.timeout().get().toJavaDuration()

  private fun getDelay(): Duration = delay ?: error(decrypt(-1751488410 - 25470, 1751488410 + 14859, 28808097152226L.toInt()))

  /**
   * The setting is read on every call, so each sweep, and each log line within it, uses the
   * current configured value.
   */
  private fun getThreshold(): Long = threshold ?: ConnectionSettings.threshold().get()
  companion object {
    // Built once, during companion initialization. It must be initialized before timeFormatter,
    // which already calls decrypt, and the declaration order guarantees this.
    private val encryptedStrings: Array<String?> = unpackStrings()
    // A lazily filled cache with the same 82 slots as the encoded table. A slot stays null until
    // decrypt first reads it.
    private val decryptedStrings: Array<String?> = arrayOfNulls(82)
    private val timeFormatter: DateTimeFormatter =
      DateTimeFormatter.ofPattern(decrypt(1671797850 + 47236, 1671797850 + 26826, 83741600509059L.toInt()))

    // Two packed blobs; each chunk is preceded by a char holding its length, the first length is given.
    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(82)
      var count = 0
      for ((blob, firstLength, mask) in listOf(Triple("", 8, 86), Triple("", 26, 21))) {
        var length = firstLength
        var position = -1
        while (true) {
          // position starts at -1, so this increment makes the first chunk begin at 0. Later, the
          // same increment steps over the length character. For example, with a first length of 8,
          // chars 0 to 7 form the first chunk, char 8 gives the next length, and the next chunk
          // starts at 9.
          position++
          val chars = blob.substring(position, position + length).toCharArray()
          for (index in chars.indices) {
            // Each char is XORed with the blob's mask combined with a key that repeats every seven
            // positions within the chunk.
            chars[index] = (chars[index].code xor (mask xor chunkMask(index))).toChar()
          }
          // Across both blobs the number of chunks must not exceed 82, or this store runs past the
          // table.
          table[count++] = String(chars).intern()
          position += length
          // Stops once the position reaches the blob's end, so the last chunk carries no trailing
          // length char.
          if (position >= blob.length) break
          length = blob[position].code
        }
      }
      return table
    }

    // Gives the per-position key used by unpackStrings, and the pattern restarts at the start of
    // each chunk.
    private fun chunkMask(index: Int): Int = when (index % 7) {
      0 -> 107
      1 -> 122
      2 -> 14
      3 -> 99
      4 -> 114
      5 -> 87
      else -> 66
    }

    // Decodes the table entry selected by id and salt once and caches the result.
    private fun decrypt(id: Int, seed: Int, salt: Int): String {
      // Only the low 16 bits of id XOR salt XOR the constant are kept. The result must fall within
      // 0..81, or the array access throws.
      val index = (id xor salt xor 0xffffb80c.toInt()) and 0xffff
      // The check-then-store is not synchronized. Two threads may both decode the same slot, but
      // the result is deterministic, so either write stores the same text.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first encoded char passes through substitute to give an offset. That
        // offset is subtracted from two bytes of seed XOR salt to form the starting keys.
        val offset = substitute(chars[0].code and 0xff)
        val mixed = seed xor salt
        var even = (mixed and 0xff) - offset
        // This keeps each starting key within 0..255: a negative difference such as -10 wraps to
        // 246.
        if (even < 0) even += 256
        var odd = ((mixed and 0xffff) ushr 8) - offset
        if (odd < 0) odd += 256
        // Even and odd positions use separate running keys. After each char, a key is rotated
        // right by three bits within a byte and XORed with the char just decoded, so every char
        // depends on all earlier chars at the same parity.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor even).toChar()
            even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor odd).toChar()
            odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    // A fixed byte-to-byte lookup used only for the offset in decrypt. Inputs 0 through 254 are
    // listed, and 255 falls to the else branch.
    private fun substitute(value: Int): Int = when (value) {
      0 -> 192; 1 -> 228; 2 -> 255; 3 -> 147; 4 -> 112; 5 -> 143; 6 -> 76; 7 -> 12
      8 -> 28; 9 -> 241; 10 -> 58; 11 -> 179; 12 -> 165; 13 -> 181; 14 -> 126; 15 -> 37
      16 -> 162; 17 -> 161; 18 -> 116; 19 -> 151; 20 -> 109; 21 -> 62; 22 -> 73; 23 -> 43
      24 -> 135; 25 -> 71; 26 -> 45; 27 -> 18; 28 -> 86; 29 -> 115; 30 -> 31; 31 -> 141
      32 -> 210; 33 -> 121; 34 -> 187; 35 -> 173; 36 -> 240; 37 -> 123; 38 -> 124; 39 -> 175
      40 -> 68; 41 -> 131; 42 -> 24; 43 -> 180; 44 -> 79; 45 -> 57; 46 -> 253; 47 -> 85
      48 -> 153; 49 -> 211; 50 -> 244; 51 -> 230; 52 -> 194; 53 -> 59; 54 -> 238; 55 -> 195
      56 -> 225; 57 -> 120; 58 -> 13; 59 -> 20; 60 -> 248; 61 -> 222; 62 -> 32; 63 -> 224
      64 -> 99; 65 -> 234; 66 -> 220; 67 -> 27; 68 -> 111; 69 -> 134; 70 -> 226; 71 -> 246
      72 -> 3; 73 -> 87; 74 -> 231; 75 -> 48; 76 -> 159; 77 -> 157; 78 -> 118; 79 -> 90
      80 -> 146; 81 -> 140; 82 -> 137; 83 -> 110; 84 -> 8; 85 -> 221; 86 -> 93; 87 -> 215
      88 -> 103; 89 -> 233; 90 -> 65; 91 -> 156; 92 -> 208; 93 -> 82; 94 -> 227; 95 -> 235
      96 -> 167; 97 -> 15; 98 -> 81; 99 -> 63; 100 -> 53; 101 -> 70; 102 -> 102; 103 -> 209
      104 -> 237; 105 -> 172; 106 -> 166; 107 -> 34; 108 -> 44; 109 -> 219; 110 -> 190; 111 -> 117
      112 -> 6; 113 -> 178; 114 -> 197; 115 -> 207; 116 -> 101; 117 -> 127; 118 -> 191; 119 -> 39
      120 -> 105; 121 -> 251; 122 -> 0; 123 -> 84; 124 -> 16; 125 -> 50; 126 -> 108; 127 -> 185
      128 -> 9; 129 -> 183; 130 -> 145; 131 -> 29; 132 -> 217; 133 -> 130; 134 -> 218; 135 -> 1
      136 -> 89; 137 -> 91; 138 -> 188; 139 -> 182; 140 -> 138; 141 -> 95; 142 -> 61; 143 -> 42
      144 -> 216; 145 -> 132; 146 -> 77; 147 -> 163; 148 -> 51; 149 -> 60; 150 -> 201; 151 -> 80
      152 -> 142; 153 -> 125; 154 -> 56; 155 -> 177; 156 -> 205; 157 -> 64; 158 -> 170; 159 -> 250
      160 -> 223; 161 -> 199; 162 -> 52; 163 -> 193; 164 -> 232; 165 -> 46; 166 -> 174; 167 -> 26
      168 -> 155; 169 -> 2; 170 -> 148; 171 -> 69; 172 -> 196; 173 -> 119; 174 -> 25; 175 -> 19
      176 -> 136; 177 -> 54; 178 -> 17; 179 -> 164; 180 -> 129; 181 -> 74; 182 -> 254; 183 -> 122
      184 -> 245; 185 -> 67; 186 -> 212; 187 -> 36; 188 -> 49; 189 -> 243; 190 -> 11; 191 -> 206
      192 -> 239; 193 -> 106; 194 -> 47; 195 -> 202; 196 -> 184; 197 -> 152; 198 -> 133; 199 -> 10
      200 -> 249; 201 -> 72; 202 -> 23; 203 -> 247; 204 -> 100; 205 -> 104; 206 -> 55; 207 -> 169
      208 -> 252; 209 -> 113; 210 -> 92; 211 -> 214; 212 -> 189; 213 -> 97; 214 -> 114; 215 -> 176
      216 -> 35; 217 -> 14; 218 -> 171; 219 -> 198; 220 -> 4; 221 -> 200; 222 -> 229; 223 -> 30
      224 -> 96; 225 -> 158; 226 -> 203; 227 -> 22; 228 -> 40; 229 -> 38; 230 -> 186; 231 -> 5
      232 -> 154; 233 -> 75; 234 -> 66; 235 -> 204; 236 -> 236; 237 -> 160; 238 -> 83; 239 -> 41
      240 -> 88; 241 -> 21; 242 -> 7; 243 -> 98; 244 -> 149; 245 -> 94; 246 -> 33; 247 -> 150
      248 -> 139; 249 -> 128; 250 -> 107; 251 -> 144; 252 -> 78; 253 -> 213; 254 -> 242
      else -> 168
    }
  }
}
