/*
 * Tests socket transports end to end against a loopback server. It covers the creator registry
 * facing a SocketTransportAcceptor that declines some offers, and frames passing from client to
 * host with and without a set delay. It also checks that an acceptor closes a connection that
 * offers nothing in time. Each test gets a fresh server and lifetime, both closed after it.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.transport.exceptions.ConnectionException
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import com.jetbrains.rd.platform.codeWithMe.queued.DelayController
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTime

class SocketTransportTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 lets the system pick a free port, which is read back into address.
   */
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
  private val address = server.localAddress as InetSocketAddress

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  @Test
  fun `through the registry the transport the host takes wins over the one it declines`(): Unit = runBlocking {
    val taken = LinkedBlockingQueue<SocketTransport>()
    // Only offers of type socket are taken; the offers from declined creators are turned down.
    val acceptor = SocketTransportAcceptor(lifetime, server) { it.transportType == "socket" }
    // Keeps accepting until the lifetime ends, queueing each transport the host takes.
    lifetime.launch(Dispatchers.IO) { while (true) taken.put(acceptor.accept()) }

    val declinedOnly = TransportCreatorRegistry(lifetime).apply { addCreator(SocketTransportCreator(address, TransportType("declined"))) }
    // A registry whose only creator is declined fails with ConnectionException within the 5 s
    // limit.
    assertFailsWith<ConnectionException> { withTimeout(5000) { declinedOnly.createTransports(lifetime) } }

    val registry = TransportCreatorRegistry(lifetime)
    registry.addCreators(listOf(SocketTransportCreator(address, TransportType("declined")), SocketTransportCreator(address)))
    val client = withTimeout(5000) { registry.createTransports(lifetime) }
    assertEquals(TransportType("socket"), client.frameFormat())
    val host = taken.poll(5, TimeUnit.SECONDS)!!
    assertEquals(TransportType("socket"), host.frameFormat())

    // The host reads only after startReading, so receiveFrame below can get the frame.
    host.connection().startReading()
    client.connection().writeFrame(ResumeFrame(7))
    // The frame's number arrives unchanged: 7 in, 7 out.
    assertEquals(7, withTimeout(5000) { host.connection().receiveFrame() }.lastReceivedNumber)
  }

  @Test
  fun `a frame written with a delay set reaches the host no sooner than the delay, and at once with none`(): Unit = runBlocking {
    val acceptor = SocketTransportAcceptor(lifetime, server)
    val taken = async(Dispatchers.IO) { acceptor.accept() }
    val registry = TransportCreatorRegistry(lifetime).apply { addCreator(SocketTransportCreator(address)) }
    val client = withTimeout(5000) { registry.createTransports(lifetime) }.connection() as DelayController
    val host = withTimeout(5000) { taken.await() }.connection().apply { startReading() }
    // The time from writing one frame to the host receiving it.
    suspend fun sent() = measureTime { client.writeFrame(ResumeFrame(1)); withTimeout(5000) { host.receiveFrame() } }

    // With a 500 ms delay the trip takes at least 500 ms; after the delay is cleared, the next
    // trip takes less.
    client.setDelay(500.milliseconds)
    assertTrue(sent() >= 500.milliseconds)
    client.setDelay(null)
    assertTrue(sent() < 500.milliseconds)
  }

  @Test
  fun `a connection that offers nothing within the ready timeout is closed and the next one is still taken`(): Unit = runBlocking {
    val readyTimeout = ConnectionSettings.transportReadyTimeout
    // A 200 ms ready timeout makes the host drop the silent connection quickly.
    ConnectionSettings.transportReadyTimeout = 200.milliseconds
    try {
      val taken = async(Dispatchers.IO) { SocketTransportAcceptor(lifetime, server).accept() }
      // The silent client sends nothing, and a read of -1 shows that the host closed it after the
      // ready timeout.
      SocketChannel.open(address).use { silent -> assertEquals(-1, silent.read(ByteBuffer.allocate(1))) }
      val registry = TransportCreatorRegistry(lifetime).apply { addCreator(SocketTransportCreator(address)) }
      withTimeout(5000) { registry.createTransports(lifetime) }
      // The same acceptor still takes the registry's connection afterwards.
      assertEquals(TransportType("socket"), withTimeout(5000) { taken.await() }.frameFormat())
    } finally {
      // Restores the global setting.
      ConnectionSettings.transportReadyTimeout = readyTimeout
    }
  }
}
