/*
 * Tests port forwarding over loopback sockets. A port whose target is already held gets another
 * free port, and bytes pass through it both ways. Ending the forwarding lifetime closes the far
 * connection, and a per-connection thread ends with its connection. A busy port with
 * ERROR_WHEN_BUSY makes start throw. Each test creates its own lifetime and server sockets and
 * releases them in finally.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.socket

import com.jetbrains.codeWithMe.model.PortStrategy
import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdForwardedPort
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.valueOrThrow
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PortForwardingTest {
  private val loopback = InetAddress.getLoopbackAddress()

  // Forwards a free loopback port to the target's port (busy, as the target holds it) and returns the port listened on.
  private fun forward(lifetime: LifetimeDefinition, target: ServerSocket): Int {
    // The requested port is the target's own port, which the target already holds, so
    // REASSIGN_WHEN_BUSY has to choose a different one.
    val rdPort = RdForwardedPort(target.localPort, PortStrategy.REASSIGN_WHEN_BUSY, RdSocketAddress(loopback.hostAddress, target.localPort))
    SocketWrapperForPort(lifetime, rdPort)
    ServerSocketWrapper(lifetime, rdPort, "test-connection").start()
    // The port actually listened on is read back from the published port state.
    return rdPort.rdPortState.valueOrThrow.socketAddress!!.port
  }

  private fun assertPingComesBack(client: Socket) {
    client.soTimeout = 10_000
    client.getOutputStream().write("ping".toByteArray())
    assertEquals("ping", String(client.getInputStream().readNBytes(4)))
  }

  @Test
  fun `bytes pass through a forwarded loopback port both ways`() {
    val echo = ServerSocket(0, 50, loopback)
    // Echo server for a single connection; the 1-byte buffer sends each byte back as soon as it is
    // read.
    thread(isDaemon = true) { echo.accept().use { s -> s.getInputStream().copyTo(s.getOutputStream(), 1) } }
    val lifetime = LifetimeDefinition()
    try {
      Socket(loopback, forward(lifetime, echo)).use { client -> assertPingComesBack(client) }
    }
    finally {
      lifetime.terminate()
      echo.close()
    }
  }

  @Test
  fun `the connection to the loopback port closes when forwarding stops`() {
    val service = ServerSocket(0, 50, loopback)
    val serviceRead = CompletableFuture<Int>()
    thread(isDaemon = true) {
      service.accept().use { s ->
        s.soTimeout = 10_000
        // Echoes the four ping bytes, then blocks on the next read; -1 means the forwarded side
        // closed its end of the stream.
        s.getOutputStream().write(s.getInputStream().readNBytes(4))
        try {
          serviceRead.complete(s.getInputStream().read())
        }
        catch (e: IOException) {
          serviceRead.completeExceptionally(e)
        }
      }
    }
    val lifetime = LifetimeDefinition()
    try {
      Socket(loopback, forward(lifetime, service)).use { client ->
        assertPingComesBack(client)
        // the forwarded side is waiting for more from the service when forwarding stops
        lifetime.terminate()
        // Expects end of stream, not an exception or a timeout, within 20 seconds of ending the
        // lifetime.
        assertEquals(-1, serviceRead.get(20, TimeUnit.SECONDS))
      }
    }
    finally {
      // Runs even when an assertion fails before the first terminate.
      lifetime.terminate()
      service.close()
    }
  }

  @Test
  fun `the thread serving a connection ends with the connection while the port stays forwarded`() {
    val busy = ServerSocket(0, 50, loopback)
    val lifetime = LifetimeDefinition()
    try {
      val rdPort = RdForwardedPort(busy.localPort, PortStrategy.REASSIGN_WHEN_BUSY, RdSocketAddress(loopback.hostAddress, busy.localPort))
      var connection: RdConnection? = null
      var connectionThread: Thread? = null
      val clientDone = CountDownLatch(1)
      val closed = CountDownLatch(1)
      // the connecting side of the tunnel
      rdPort.connections.view(lifetime) { connectionLifetime, _, rdConnection ->
        rdConnection.acceptedConnectionSocketInputShutdown.advise(connectionLifetime) {
          connectionThread = Thread.currentThread()
          clientDone.countDown()
        }
        connectionLifetime.onTermination { closed.countDown() }
        connection = rdConnection
        rdConnection.ready.fire(Unit)
      }
      ServerSocketWrapper(lifetime, rdPort, "test-connection").start()
      val listening = rdPort.rdPortState.valueOrThrow.socketAddress!!.port

      // Connecting and closing at once lets the accepted socket see end of input.
      Socket(loopback, listening).close()
      assertTrue(clientDone.await(10, TimeUnit.SECONDS))
      // once the client's thread is done, the connecting side reports its destination socket shut down both ways
      Thread.getAllStackTraces().keys.filter { it.name.endsWith(connection!!.connectionId) }.forEach { it.join(10_000) }
      // Reporting both directions of the destination shut down is expected to end the connection's
      // lifetime.
      connection!!.destinationSocketInputShutdown.fire(Unit)
      connection!!.destinationSocketOutputShutdown.fire(Unit)

      assertTrue(closed.await(10, TimeUnit.SECONDS))
      connectionThread!!.join(10_000)
      // The serving thread must be gone while the lifetime, and so the forwarded port, is still
      // alive.
      assertFalse(connectionThread!!.isAlive)
    }
    finally {
      lifetime.terminate()
      busy.close()
    }
  }

  @Test
  fun `a busy port fails when the strategy forbids reassigning`() {
    ServerSocket(0, 50, loopback).use { busy ->
      val lifetime = LifetimeDefinition()
      // With ERROR_WHEN_BUSY a port held by busy makes start throw IOException instead of picking
      // another port.
      val rdPort = RdForwardedPort(busy.localPort, PortStrategy.ERROR_WHEN_BUSY, RdSocketAddress(loopback.hostAddress, busy.localPort))
      assertFailsWith<IOException> { ServerSocketWrapper(lifetime, rdPort, "test-connection").start() }
      lifetime.terminate()
    }
  }
}
