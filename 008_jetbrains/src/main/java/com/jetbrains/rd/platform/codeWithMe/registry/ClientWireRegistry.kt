/*
 * Keeps one wire connection entry per client id in a concurrent map, and drops an entry when its
 * protocol lifetime ends, on disconnect, after an inactivity timeout, or when the client's memory
 * use passes a limit. Entries are added by register or getOrCreateEntry, and register ties each
 * map slot to the wire's protocol lifetime. The shared state is lastAccessTime: stampLastAccess
 * sets it, resetEntry clears it, and both periodic checks skip entries where it is null.
 * Disconnects and timed removals go through removeEntry, which terminates the wire on the EDT. The
 * background loops started in init run until the registry lifetime ends.
 */
package com.jetbrains.rd.platform.codeWithMe.registry

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.text.Formats
import com.jetbrains.rd.platform.codeWithMe.clients.session.model.ClientDescriptor
import com.jetbrains.rd.platform.codeWithMe.config.wire.ClientWireSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import org.jetbrains.annotations.TestOnly
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlin.time.toJavaDuration

/**
 * Tracks active wire connection entries per client.
 *
 * Encapsulates storage, per-client registration, and lifecycle behavior
 * for CWM client wire instances. Optional background timers are controlled
 * by constructor flags.
 */
internal class ClientWireRegistry(
  private val lifetime: Lifetime,
  private val autoStart: Boolean = true,
  private val cleanupEnabled: Boolean = false,
  private val timeout: Duration? = null,
  private val fallbackTimeout: Duration? = null,
  private val sizeLimit: Long? = null,
) {
  /**
   * Keyed by client id, so a client has at most one entry; a second register for the same id
   * throws instead of replacing the first.
   */
  private val entries = ConcurrentHashMap<ClientId, WireConnectionEntry>()

  fun containsClient(clientId: ClientId): Boolean {
    val exists = entries.containsKey(clientId)
    logger.info("${clientId.value}$exists")
    return exists
  }


  /**
   * Strict lookup that throws when the client is absent; findEntry is the nullable variant.
   */
  fun getEntry(clientId: ClientId): WireConnectionEntry {
    return findEntry(clientId)
           ?: throw IllegalStateException("${clientId.value}")
  }


  fun findEntry(clientId: ClientId): WireConnectionEntry? {
    val entry = entries[clientId]
    logger.info("${clientId.value}$entry")
    return entry
  }

  /**
   * Returns null either when no entry exists or when the entry's client has no descriptor yet.
   */
  fun findClientDescriptor(clientId: ClientId): ClientDescriptor? {
    logger.info("${clientId.value}")
    val entry = findEntry(clientId) ?: run {
      logger.info("${clientId.value}")
      return null
    }

    val clientDescriptor = entry.wire.client.clientDescriptor ?: run {
      logger.info("${entry.wire.client.name}")
      return null
    }

    logger.info("${clientId.value}")
    return clientDescriptor
  }

  private fun resolveFallbackTimeout(): Duration {
    // When no fallback was passed, the value is read from settings at each call, so later setting
    // changes affect loops started after the change.
    return fallbackTimeout ?: ClientWireSettings.checkInterval.value.toJavaDuration()
  }

  private fun resolveSizeLimit(): Long {
    return sizeLimit ?: ClientWireSettings.memoryLimit.value
  }

  /**
   * Synchronized so that two concurrent callers for the same id cannot both run creator and then
   * collide in register. If the protocol lifetime is already dead, register stores nothing, but
   * the created entry is still returned.
   */
  @Synchronized
  fun getOrCreateEntry(
    clientId: ClientId,
    creator: () -> WireConnectionEntry,
  ): WireConnectionEntry {
    return findEntry(clientId) ?: run {
      val created = creator()
      register(clientId, created)
      created
    }
  }


  /**
   * The result is a copied list, so later map changes do not alter it.
   */
  fun filterEntries(filter: (ClientId, WireConnectionEntry) -> Boolean): List<WireConnectionEntry> {
    return entries.filter { (id, entry) -> filter(id, entry) }.values.toList()
  }

  fun getAllEntries(): List<WireConnectionEntry> {
    return entries.values.toList()
  }

  fun register(
    clientId: ClientId,
    wireEntry: WireConnectionEntry,
  ) {
    val descriptor = wireEntry.wire.client.debugName
    logger.info("$descriptor${clientId.value}")

    // The opening action runs only while the protocol lifetime is alive. The closing action
    // removes the key when that lifetime terminates, so entries of dead protocols leave the map
    // without a call from outside.
    wireEntry.wire.protocol.lifetime.bracketIfAlive({
                                                      val existing = entries.putIfAbsent(clientId, wireEntry)
                                                      if (existing != null) {
                                                        throw IllegalStateException("${clientId.value}${existing.wire.client.debugName}")
                                                      }
                                                    }, {
                                                      entries.remove(clientId)
                                                      logger.info("${clientId.value}")
                                                    })

    logger.info("$descriptor${clientId.value}")
  }

  private fun requireTimeout(): Duration {
    // error throws IllegalStateException, which makes the timeout mandatory wherever expiry is
    // used.
    return timeout ?: error("")
  }

  /**
   * Throws through getEntry when the client is unknown; onClientDisconnected is the variant that
   * ignores unknown clients.
   */
  fun disconnect(id: ClientId) {
    logger.info("${id.value}")
    removeEntry(getEntry(id))
  }

  fun onClientDisconnected(clientId: ClientId) {
    logger.info("${clientId.value}")
    val entry = findEntry(clientId)
    logger.info("${clientId.value}${entry != null}")
    if (entry == null) return
    removeEntry(entry)
  }

  /**
   * Clearing the access time exempts the entry from both timeout expiry and the size check until
   * it is stamped again.
   */
  fun checkClient(clientId: ClientId) {
    val entry = findEntry(clientId) ?: return
    resetEntry(entry)
  }

  fun refreshIfPresent(clientId: ClientId) {
    logger.info("${clientId.value}")
    val entry = findEntry(clientId) ?: run {
      logger.info("${clientId.value}")
      return
    }
    stampLastAccess(entry)
  }

  private fun removeEntry(wireEntry: WireConnectionEntry) {
    val wire = wireEntry.wire
    // The removal result decides below whether to terminate, so when two paths remove the same
    // client, only the one that actually took the entry terminates the wire.
    val removed = entries.remove(wire.client.clientId)
    logger.info("${wire.client.debugName}${wireEntry.wire.client.clientId.value}")
    // Termination runs on the EDT with any modality, so it is not held back by a modal dialog; it
    // is launched on the registry lifetime and is skipped if that lifetime has ended.
    lifetime.launch(Dispatchers.EDT + ModalityState.any().asContextElement()) {
      if (removed != null) wire.terminate()
    }
  }

  fun stampLastAccess(wireEntry: WireConnectionEntry) {
    val time = System.currentTimeMillis()
    val descriptor = wireEntry.wire.client.debugName
    val formattedTime = timeFormatter.withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(time))
    logger.info("$descriptor$formattedTime$time")
    wireEntry.lastAccessTime = time
  }

  fun resetEntry(wireEntry: WireConnectionEntry) {
    val descriptor = wireEntry.wire.client.debugName
    logger.info("$descriptor")
    wireEntry.lastAccessTime = null
  }


  /**
   * The timeout is known to be set here, because isStale returns true only when it is non-null.
   */
  private fun expireEntry(wireEntry: WireConnectionEntry) {
    val descriptor = wireEntry.wire.client.debugName
    logger.debug { "$descriptor" }
    if (!isStale(wireEntry)) {
      logger.debug { "$descriptor" }
      return
    }

    logger.info("$descriptor${Formats.formatDuration(requireTimeout())}")
    removeEntry(wireEntry)
  }

  private fun enforceMaxSize(wireEntry: WireConnectionEntry) {
    val descriptor = wireEntry.wire.client.debugName
    logger.debug { "$descriptor" }
    // Entries that were never stamped or were reset are not size-checked.
    if (wireEntry.lastAccessTime == null) {
      logger.debug { "$descriptor" }
      return
    }

    val bytesSize = wireEntry.wire.client.memoryUsage
    // The limit is in bytes. For example, 300 MiB of usage against a 256 MiB limit removes the
    // entry, while usage equal to the limit keeps it.
    if (bytesSize <= resolveSizeLimit()) {
      logger.debug { "$descriptor${formatBytes(bytesSize)}${formatBytes(resolveSizeLimit())}" }
      return
    }

    logger.info("$descriptor${formatBytes(bytesSize)}${formatBytes(resolveSizeLimit())}")
    removeEntry(wireEntry)
  }

  @TestOnly
  fun isClientStaleForTests(clientId: ClientId): Boolean {
    return isClientStale(clientId)
  }

  private fun isClientStale(id: ClientId): Boolean {
    return isStale(getEntry(id))
  }

  // An entry is stale once its last access time plus the timeout has passed.
  private fun isStale(wireEntry: WireConnectionEntry): Boolean {
    val descriptor = wireEntry.wire.client.debugName
    logger.debug { "$descriptor" }
    if (timeout == null) {
      logger.debug { "$descriptor" }
      return false
    }

    val lastAccess = wireEntry.lastAccessTime ?: run {
      logger.info("$descriptor")
      return false
    }

    // For example, a last access at 1,000 ms with a 30 s timeout gives a deadline of 31,000 ms. At
    // 20,000 ms there are 11 s (0 whole minutes) left, so the entry is not stale.
    val deadline = lastAccess + requireTimeout().toMillis()
    val now = System.currentTimeMillis()
    if (now < deadline) {
      val secondsLeft = (deadline - now) / 1000
      val minutesLeft = secondsLeft / 60
      logger.debug { "$descriptor$secondsLeft$minutesLeft" }
      return false
    }

    logger.info("$descriptor$wireEntry")
    return true
  }

  fun expireAll() {
    logger.debug { "${entries.size}" }
    // ConcurrentHashMap iteration tolerates the removals that expireEntry makes while the loop
    // runs.
    entries.values.forEach { value -> expireEntry(value) }
  }

  private fun checkAll() {
    logger.debug { "${entries.size}" }
    entries.values.forEach { value -> enforceMaxSize(value) }
  }

  fun getEntryCount(): Int {
    return entries.size
  }

  /**
   * The default delay is evaluated on each call, from the constructor value or else the settings
   * check interval.
   */
  private suspend fun expireLoop(lifetime: Lifetime, delay: Duration = resolveFallbackTimeout()) {
    runPeriodically(lifetime, delay, "") { expireAll() }
  }

  private suspend fun checkLoop(lifetime: Lifetime, delay: Duration = resolveFallbackTimeout()) {
    runPeriodically(lifetime, delay, "") { checkAll() }
  }

  // Runs the action repeatedly until the lifetime ends or the coroutine is cancelled; failures are logged.
  private suspend fun runPeriodically(lifetime: Lifetime, delay: Duration, moniker: String, action: () -> Unit) {
    logger.info("$moniker$delay")
    // The action runs before the first delay, so the first check happens as soon as the loop
    // starts.
    while (lifetime.isAlive && coroutineContext.isActive) {
      try {
        action()
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so that ending the lifetime stops the loop instead of being
        // logged as an error.
        throw e
      }
      catch (e: Throwable) {
        logger.error("$moniker${e.message}", e)
      }
      kotlinx.coroutines.time.delay(delay)
    }
  }


  private fun toMiB(bytes: Long): Long {
    // Integer division truncates, so 1,048,575 bytes shows as 0 MiB and 3,145,728 bytes as 3 MiB.
    return bytes / 1024 / 1024
  }

  private fun formatBytes(bytesSize: Long): String {
    val mib = toMiB(bytesSize)
    return "${bytesSize}${mib}"
  }

  companion object {
    private val logger: Logger = logger<ClientWireRegistry>()
    /**
     * The zone is attached at each use in stampLastAccess, so the formatter itself carries none.
     */
    internal val timeFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("")
  }

  init {
    logger.debug {
      "$autoStart$cleanupEnabled${timeout?.let { Formats.formatDuration(it) }}${fallbackTimeout?.let { Formats.formatDuration(it) }}$sizeLimit"
    }

    lifetime.onTermination {
      logger.info("")
    }

    if (cleanupEnabled) {
      // Checked at construction, so cleanup without a timeout fails here instead of inside the
      // loop.
      requireTimeout()
      // Periodic timer to trigger timeout-based expiry of wire entries.
      lifetime.launch(Dispatchers.IO) {
        expireLoop(lifetime)
      }
    }

    if (autoStart) {
      // Periodic timer to enforce the in-memory size cap.
      lifetime.launch(Dispatchers.IO) {
        checkLoop(lifetime)
      }
    }
  }
}
