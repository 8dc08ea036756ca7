/*
 * Checks that a framed session between a host link and a client link survives a dropped socket.
 * Both ends are FrameSessionLinks that put every received DataFrame on their own queue. The host
 * serves sockets accepted from a loopback server, and the client keeps connected through a socket
 * creator, reporting each transport it gets. After the client's first socket is closed, both ends
 * send again. The client must reconnect, and each side must then receive exactly the frames
 * numbered 3 and 4, with nothing repeated.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.platform.split.connection.creators.SocketTransport
import com.intellij.platform.split.connection.creators.SocketTransportAcceptor
import com.intellij.platform.split.connection.creators.SocketTransportCreator
import com.intellij.platform.split.connection.creators.TransportCreatorRegistry
import com.intellij.platform.split.connection.creators.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.DataFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull

class FrameSessionLinkTest {
  private val lifetime = LifetimeDefinition()
  /**
   * Port 0 lets the system pick a free loopback port, and the client's creator dials whatever
   * server.localAddress turns out to be.
   */
  private val server = ServerSocketChannel.open().bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

  @AfterTest
  fun tearDown() {
    // The lifetime that the links and launched coroutines run under ends before the server socket
    // closes.
    lifetime.terminate()
    server.close()
  }

  /**
   * Each text becomes one sendBytes call, so each one should arrive as one DataFrame with the next
   * number.
   */
  private fun FrameSessionLink.send(vararg texts: String) = texts.forEach { session.sendBytes(it.toByteArray()) }

  /**
   * Waits up to 10 seconds for each of count frames and turns each into a (number, text) pair; a
   * timeout leaves null in that slot, so the comparison fails instead of hanging.
   */
  private fun BlockingQueue<DataFrame>.take(count: Int) =
    List(count) { poll(10, TimeUnit.SECONDS)?.let { it.number to String(it.bytes) } }

  @Test
  fun `after the client's socket is closed under it the session resumes on a new transport with nothing lost or repeated`() {
    val atHost = LinkedBlockingQueue<DataFrame>()
    val atClient = LinkedBlockingQueue<DataFrame>()
    val host = FrameSessionLink(lifetime, FrameTransport(lifetime, "host", false)) { atHost.put(it) }
    val client = FrameSessionLink(lifetime, FrameTransport(lifetime, "client", true)) { atClient.put(it) }
    val acceptor = SocketTransportAcceptor(lifetime, server)
    val registry = TransportCreatorRegistry(lifetime).apply { addCreator(SocketTransportCreator(server.localAddress as InetSocketAddress)) }
    val transports = LinkedBlockingQueue<TransportInfo>()
    lifetime.launch(Dispatchers.IO) { host.serve { acceptor.accept() } }
    lifetime.launch(Dispatchers.IO) { client.keepConnected(registry) { transports.put(it) } }

    client.send("c1", "c2")
    host.send("h1", "h2")
    // Numbering starts at 1 on each side independently.
    assertEquals(listOf(1 to "c1", 2 to "c2"), atHost.take(2))
    assertEquals(listOf(1 to "h1", 2 to "h2"), atClient.take(2))

    (transports.poll(10, TimeUnit.SECONDS) as SocketTransport).socket.byteChannel.close()
    client.send("c3", "c4") // both ends now hold frames the other has not confirmed
    host.send("h3", "h4")
    // A second reported transport shows the client has reconnected after its socket was closed.
    assertNotNull(transports.poll(10, TimeUnit.SECONDS))
    // Numbers 3 and 4 show that frames sent while the socket was down were neither lost nor
    // renumbered.
    assertEquals(listOf(3 to "c3", 4 to "c4"), atHost.take(2))
    assertEquals(listOf(3 to "h3", 4 to "h4"), atClient.take(2))
    // Waits half a second for a stray repeat at the host; the client side is then checked without
    // waiting, since that time has already passed.
    assertNull(atHost.poll(500, TimeUnit.MILLISECONDS))
    assertNull(atClient.poll(0, TimeUnit.MILLISECONDS))
  }
}
