/*
 * Tests the registry that holds one wire per client. It covers lookup and creation, dropping a
 * wire when its protocol lifetime ends or on disconnect, and the periodic loops that expire idle
 * clients or drop checked-in ones that buffer too much. Global timing settings are shortened
 * inside tests and restored afterwards.
 */
package com.intellij.platform.split.connection.clients

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.creators.TransportInfo
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.jetbrains.rd.framework.IdKind
import com.jetbrains.rd.framework.Identities
import com.jetbrains.rd.framework.Protocol
import com.jetbrains.rd.framework.Serializers
import com.jetbrains.rd.platform.codeWithMe.heartbeat.HeartbeatLoop
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireEntry
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireSession
import com.jetbrains.rd.platform.codeWithMe.heartbeat.WireTransport
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.yield
import org.junit.jupiter.api.Test
import java.time.Duration
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

class ClientRegistryTest {
  /**
   * A minimal transport whose name and label come from the client id and which has no transport
   * info; it is open so that a test can override bufferedBytes.
   */
  private open class Transport(override val id: ClientId, override val bufferedBytes: Long = 0) : WireTransport {
    override val name get() = "wire-${id.value}"
    override val label get() = name
    override val info: TransportInfo? get() = null
  }

  /**
   * Wraps the transport in a session whose protocol lives on the given lifetime, so ending that
   * lifetime ends the wire.
   */
  private fun entry(id: ClientId, lifetime: Lifetime, bytes: Long = 0, transport: WireTransport = Transport(id, bytes)) =
    WireEntry(WireSession(transport, Protocol("p", Serializers(), Identities(IdKind.Server), lifetime)))

  /**
   * A registry with keep-alive and verbose logging off and a 10 ms close timeout; the idle timeout
   * and expiration threshold stay unset unless given.
   */
  private fun registry(lifetime: Lifetime = LifetimeDefinition(), idleTimeout: Duration? = null, threshold: Long? = null) =
    ClientRegistry(lifetime, keepAlive = false, verbose = false, idleTimeout = idleTimeout,
                   closeTimeout = Duration.ofMillis(10), expirationThreshold = threshold)

  @Test
  fun registeredWireIsFoundUntilItsProtocolLifetimeEnds() {
    val registry = registry()
    val id = ClientId("a")
    val protocolLifetime = LifetimeDefinition()
    val wire = entry(id, protocolLifetime)
    assertSame(wire, registry.getOrCreate(id) { wire })
    assertTrue(registry.contains(id))
    assertSame(wire, registry.getOrCreate(id) { error("must not create again") })
    // Registering an id that already holds a live wire is rejected.
    assertFailsWith<IllegalStateException> { registry.register(id, entry(id, LifetimeDefinition())) }
    protocolLifetime.terminate()
    // Ending the protocol lifetime removes the wire by itself, so find gives null and getOrThrow
    // throws.
    assertNull(registry.find(id))
    assertFailsWith<IllegalStateException> { registry.getOrThrow(id) }
  }

  @Test
  fun twoCallersOfGetOrCreateForOneNewClientGetTheSameWire() {
    val registry = registry()
    val id = ClientId("both")
    val created = AtomicInteger()
    val bothCreating = CountDownLatch(2)
    val pool = Executors.newFixedThreadPool(2)
    try {
      val wires = List(2) {
        pool.submit(Callable {
          registry.getOrCreate(id) {
            created.incrementAndGet()
            bothCreating.countDown()
            bothCreating.await(500, TimeUnit.MILLISECONDS) // holds the first creator until the second caller has looked too
            entry(id, LifetimeDefinition())
          }
        })
      }.map { it.get(5, TimeUnit.SECONDS) }
      // The latch makes both callers reach getOrCreate while the first is still creating. Even so,
      // the factory runs once and both callers get that one wire.
      assertSame(wires[0], wires[1])
      assertEquals(1, created.get())
      assertSame(wires[0], registry.find(id))
    }
    finally {
      pool.shutdownNow()
    }
  }

  @Test
  fun disconnectDropsTheWire() {
    val registry = registry()
    val id = ClientId("b")
    registry.register(id, entry(id, LifetimeDefinition()))
    registry.disconnect(id)
    assertEquals(0, registry.size())
    registry.removeIfPresent(id) // an absent wire is ignored
  }

  @Test
  fun wireWithoutCheckInOrIdleTimeoutIsNotExpired() {
    val id = ClientId("c")
    val noTimeout = registry()
    noTimeout.register(id, entry(id, LifetimeDefinition()))
    // No lastCheckIn has been set, so the wire counts as not expired whether or not an idle
    // timeout is configured.
    assertFalse(noTimeout.isExpiredForTest(id))
    val withTimeout = registry(idleTimeout = Duration.ofMinutes(1))
    withTimeout.register(id, entry(id, LifetimeDefinition()))
    assertFalse(withTimeout.isExpiredForTest(id))
  }

  @Test
  fun checkLoopDropsAClientThatStopsCheckingInAndKeepsOneThatChecksIn() = runBlocking {
    val checkInInterval = ConnectionSettings.wireCheckInInterval
    // A 10 ms check-in interval makes the check loop run often enough to see the 500 ms idle
    // timeout pass within the test.
    ConnectionSettings.wireCheckInInterval = 10.milliseconds
    val lifetime = LifetimeDefinition()
    try {
      val registry = ClientRegistry(lifetime, keepAlive = false, verbose = true, idleTimeout = Duration.ofMillis(500))
      val stays = ClientId("stays")
      val stops = ClientId("stops")
      registry.register(stays, entry(stays, LifetimeDefinition()))
      registry.register(stops, entry(stops, LifetimeDefinition()))
      // stops is touched only this once, while stays is touched every 20 ms below. So stops alone
      // goes 500 ms without a check-in and gets dropped.
      registry.touch(stops)
      withTimeout(5000) {
        while (registry.contains(stops)) {
          registry.touch(stays)
          delay(20)
        }
      }
      assertTrue(registry.contains(stays))
    }
    finally {
      lifetime.terminate()
      ConnectionSettings.wireCheckInInterval = checkInInterval
    }
  }

  @Test
  fun heartbeatLoopDropsCheckedInWiresThatBufferTooMuch() = runBlocking {
    val lifetime = LifetimeDefinition()
    val registry = registry(lifetime, idleTimeout = Duration.ofMillis(10), threshold = 100)
    val big = ClientId("big")
    val small = ClientId("small")
    val fresh = ClientId("fresh")
    // Both wires count as checked in. With a threshold of 100, 101 bytes is over it and 100 is
    // not, so only big is dropped. fresh never checked in and stays despite its 1000 bytes.
    registry.register(big, entry(big, LifetimeDefinition(), bytes = 101).apply { lastCheckIn = 1 })
    registry.register(small, entry(small, LifetimeDefinition(), bytes = 100).apply { lastCheckIn = 1 })
    registry.register(fresh, entry(fresh, LifetimeDefinition(), bytes = 1000))
    val loop = launch { HeartbeatLoop(registry).run() }
    // yield hands the single runBlocking thread to the loop between checks.
    withTimeout(5000) { while (registry.contains(big)) yield() }
    lifetime.terminate()
    loop.join()
    assertEquals(setOf(small, fresh), registry.getAll().map { it.session.transport.id }.toSet())
  }

  @Test
  fun expiryLoopWaitsAfterAFailedRun() = runBlocking {
    val lifetime = LifetimeDefinition()
    val registry = registry(lifetime)
    val id = ClientId("broken")
    val runs = AtomicInteger()
    val broken = object : Transport(id) {
      // Each read of bufferedBytes throws and counts one run of the expiry loop.
      override val bufferedBytes: Long get() = error("run " + runs.incrementAndGet())
    }
    registry.register(id, entry(id, LifetimeDefinition(), transport = broken).apply { lastCheckIn = 1 })
    val loop = launch(Dispatchers.Default) { registry.expireAllPeriodically(lifetime, Duration.ofMillis(100)) }
    delay(250)
    lifetime.terminate()
    loop.join()
    // With a 100 ms period over about 250 ms, a loop that waits after each failed run makes only a
    // handful of runs; retrying at once would go far past this range.
    assertTrue(runs.get() in 1..4, "runs: $runs")
  }

  @Test
  fun heartbeatLoopNeedsAnIdleTimeout() = runBlocking<Unit> {
    // Without an idle timeout, the heartbeat loop refuses to run.
    assertFailsWith<IllegalStateException> { HeartbeatLoop(registry()).run() }
  }
}
