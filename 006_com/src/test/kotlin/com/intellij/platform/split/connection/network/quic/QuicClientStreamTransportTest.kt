/*
 * Tests QuicClientStreamTransport against a plain UDP socket on the loopback address. Each test
 * builds a transport from a fresh loopback socket aimed at `peer`, then reads its connection state
 * flow until the first state other than ConnectingState. In one test a thread echoes every
 * datagram back to its sender, and the transport is expected to connect and return its stream
 * data. In the other test the peer stays silent, so only the idle timeout can end the connection.
 * The shared lifetime owns the transport and its socket wrapper, and tearDown ends it and closes
 * the peer after each test.
 */
package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.intellij.platform.split.connection.property.ClosedState
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.ConnectionState
import com.intellij.platform.split.connection.property.FailedState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class QuicClientStreamTransportTest {
  private val lifetime = LifetimeDefinition()
  private val loopback = InetAddress.getLoopbackAddress()
  /**
   * Port 0 lets the system pick a free port, and the transport dials whatever address this socket
   * ends up bound to.
   */
  private val peer = DatagramSocket(0, loopback)

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    // Closing the peer makes a blocked receive in the echo thread throw, and that ends its loop.
    peer.close()
  }

  private fun connect(idleTimeout: Duration) = QuicClientStreamTransport(
    lifetime, TurnDatagramSocketWrapper(lifetime, DatagramSocket(0, loopback)), peer.localSocketAddress as InetSocketAddress, "localhost", idleTimeout)

  /**
   * Throws a timeout cancellation if no state other than ConnectingState appears within 5000 ms.
   */
  private fun QuicClientStreamTransport.awaitSettled(): ConnectionState =
    runBlocking { withTimeout(5000) { getConnected().asFlow().first { it != ConnectingState } } }

  @Test
  fun `the transport connects to a UDP echo, gets its stream data back and closes when its lifetime ends`() {
    thread(isDaemon = true) { // the echo: each datagram goes back to its sender, until the socket closes
      // The buffer fits any UDP datagram. After receive, the packet holds the sender's address, so
      // send returns it there. runCatching swallows the exception raised once the socket closes.
      runCatching { while (true) DatagramPacket(ByteArray(65536), 65536).also { peer.receive(it); peer.send(it) } }
    }
    val transport = connect(Duration.ofSeconds(5))
    assertEquals(ConnectedState, transport.awaitSettled())
    transport.getToSendQueue().add("hello".toByteArray())
    transport.getWakeupQueue().add(true)
    // poll gives null after five seconds, and the assertion then fails.
    assertEquals("hello", transport.getReceivedQueue().poll(5, TimeUnit.SECONDS)?.let(::String))
    lifetime.terminate()
    // The state is read right away with no waiting, so ending the lifetime must already have set
    // ClosedState.
    assertEquals(ClosedState, transport.getConnected().value)
  }

  @Test
  fun `a peer that never answers ends in the failed state once the idle timeout passes`() {
    // With no echo thread nothing ever answers. The 300 ms idle timeout fires well before the 5000
    // ms wait expires.
    val state = connect(Duration.ofMillis(300)).awaitSettled()
    assertIs<QuicTimeoutException>(assertIs<FailedState>(state).exception)
  }
}
