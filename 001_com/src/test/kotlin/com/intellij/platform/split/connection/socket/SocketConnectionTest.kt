/*
 * Tests SocketConnection with a loopback server socket. A test hands the connection a socket
 * channel whose connect is still in progress and then follows its connected property. One test
 * carries bytes both ways and checks that ending the lifetime closes the connection and the peer.
 * The other checks that a refused connect ends in FailedState with the cause kept.
 */
package com.intellij.platform.split.connection.socket

import com.intellij.platform.split.connection.property.ClosedState
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.FailedState
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.ConnectException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs

class SocketConnectionTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Bound to a free loopback port. Its address is what pendingChannel connects to.
   */
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  // a connect started without blocking, left for the connection to finish
  private fun pendingChannel(address: SocketAddress) = SocketChannel.open().apply {
    configureBlocking(false)
    // In non-blocking mode, connect returns before the handshake ends. Switching back to blocking
    // leaves finishing it to SocketConnection.
    connect(address)
    configureBlocking(true)
  }

  @Test
  fun `connects, carries bytes both ways and is closed when its lifetime ends`() = runBlocking {
    val connection = SocketConnection(lifetime, "test", pendingChannel(server.localAddress))
    server.accept().use { peer ->
      withTimeout(5000) { connection.connected.asFlow().first { it == ConnectedState } }
      connection.byteChannel.write(ByteBuffer.wrap(byteArrayOf(1, 2, 3)))
      val received = ByteBuffer.allocate(3)
      while (received.hasRemaining()) peer.read(received)
      assertContentEquals(byteArrayOf(1, 2, 3), received.array())
      peer.write(ByteBuffer.wrap(byteArrayOf(4)))
      val answer = ByteBuffer.allocate(1)
      connection.byteChannel.read(answer)
      assertEquals(4, answer.get(0))

      lifetime.terminate()
      assertEquals(ClosedState, connection.connected.value)
      // End of stream (-1) on the peer shows that ending the lifetime closed the socket as well.
      assertEquals(-1, peer.read(ByteBuffer.allocate(1)))
    }
  }

  @Test
  fun `a refused connection ends failed`(): Unit = runBlocking {
    val address = server.localAddress
    // Closing the listener first makes the connect attempt be refused.
    server.close()
    val connection = SocketConnection(lifetime, "refused", pendingChannel(address))
    val state = withTimeout(5000) { connection.connected.asFlow().first { it != ConnectingState } }
    assertIs<FailedState>(state)
    // The failure keeps the exception that the connect raised.
    assertIs<ConnectException>(state.exception)
  }
}
