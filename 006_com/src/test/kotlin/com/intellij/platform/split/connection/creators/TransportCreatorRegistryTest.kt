/*
 * Tests how the transport creator registry races its creators. It offers each transport to the
 * other side, keeps the first one answered with ReadyResult(true), ends the other creators and
 * closes transports that arrive later. It fails when no creator gives an accepted transport or the
 * creation timeout passes. The fake creators wait a set time before making a scripted fake
 * transport.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.protocol.frames.ReadyResult
import com.intellij.platform.split.connection.impl.protocol.frames.TransportOffer
import com.intellij.platform.split.connection.impl.transport.exceptions.ConnectionException
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.LifetimeStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import java.io.Closeable
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds

class TransportCreatorRegistryTest {
  /**
   * Records the attempt number set on it, whether it was closed and each frame sent to it; ready
   * returns the scripted answer.
   */
  private class FakeTransport(override val name: String, val answer: Any?) : TransportInfo {
    var attempt = -1
    var closed = false
    val attached = mutableListOf<Any>()
    override fun updateAttempt(attempt: Int) { this.attempt = attempt }
    override fun transport() = Closeable { closed = true }
    override fun frameFormat() = TransportType(name)
    override fun frameChannel() = TransportInfo.FrameSink { attached += it }
    override suspend fun ready(): Any? = answer
    /**
     * Throws, so any use of the frame connection fails the test.
     */
    override fun connection() = error("the registry does not use the frame connection")
  }

  /**
   * Keeps the lifetime the registry gives it, so tests can check when that lifetime ends.
   */
  private class FakeCreator(override val name: String, private val wait: Long = 0, private val make: () -> TransportInfo?) : TransportConnector {
    override val transportType = TransportType(name)
    var lifetime: Lifetime? = null
    override suspend fun connect(transportLifetime: Lifetime): TransportInfo? {
      lifetime = transportLifetime
      delay(wait)
      return make()
    }
  }

  @Test
  fun `takes the first transport the other side accepts and closes a later one`(): Unit = runBlocking {
    val refused = FakeTransport("refused", ReadyResult(false))
    val taken = FakeTransport("taken", ReadyResult(true))
    val late = FakeTransport("late", ReadyResult(true))
    val refusedCreator = FakeCreator("refused") { refused }
    val registry = TransportCreatorRegistry(LifetimeDefinition())
    // refused is ready at once but declined. taken comes after 100 ms and is accepted. late comes
    // after 600 ms, once the winner is already chosen.
    registry.addCreators(listOf(refusedCreator, FakeCreator("taken", 100) { taken }, FakeCreator("late", 600) { late }))

    assertSame(taken, registry.createTransports(Lifetime.Eternal))
    // The only frame sent on the winner is the offer naming its type.
    assertEquals(listOf<Any>(TransportOffer("taken")), taken.attached)
    // The winner's attempt is one less than the registry's request count.
    assertEquals(registry.requestCount() - 1, taken.attempt)
    assertTrue(refusedCreator.lifetime!!.status != LifetimeStatus.Alive)
    // Waits past late's 600 ms so that its transport arrives and is closed.
    delay(1000)
    assertTrue(late.closed)
    assertEquals(listOf(refusedCreator), registry.getCreatorsByType(TransportType("refused")))
  }

  @Test
  fun `fails when no creator gives an accepted transport`(): Unit = runBlocking {
    val registry = TransportCreatorRegistry(LifetimeDefinition())
    assertFailsWith<ConnectionException> { registry.createTransports(Lifetime.Eternal) }

    // A null result, an exception and an answer that is not a ReadyResult each count as no
    // transport.
    registry.addCreator(FakeCreator("none") { null })
    registry.addCreator(FakeCreator("throws") { error("no route") })
    registry.addCreator(FakeCreator("odd answer") { FakeTransport("odd answer", "not a ready result") })
    assertFailsWith<ConnectionException> { registry.createTransports(Lifetime.Eternal) }
  }

  @Test
  fun `ending the lifetime passed in ends the creator of the transport taken`(): Unit = runBlocking {
    val creator = FakeCreator("taken") { FakeTransport("taken", ReadyResult(true)) }
    val registry = TransportCreatorRegistry(LifetimeDefinition())
    registry.addCreator(creator)
    val request = LifetimeDefinition()
    registry.createTransports(request)
    request.terminate()
    // Ending the request lifetime also ends the winning creator's lifetime.
    assertTrue(creator.lifetime!!.status != LifetimeStatus.Alive)
  }

  @Test
  fun `a request that times out ends its creators`(): Unit = runBlocking {
    val creationTimeout = ConnectionSettings.transportCreationTimeout
    ConnectionSettings.transportCreationTimeout = 200.milliseconds
    try {
      val slow = FakeCreator("slow", 5000) { null }
      val registry = TransportCreatorRegistry(LifetimeDefinition()).apply { addCreator(slow) }
      // A timed-out request throws IllegalStateException rather than ConnectionException.
      assertFailsWith<IllegalStateException> { registry.createTransports(Lifetime.Eternal) }
      assertTrue(slow.lifetime!!.status != LifetimeStatus.Alive)
    } finally {
      ConnectionSettings.transportCreationTimeout = creationTimeout
    }
  }
}
