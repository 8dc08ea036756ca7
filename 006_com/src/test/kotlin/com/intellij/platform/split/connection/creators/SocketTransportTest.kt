package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.transport.exceptions.ConnectionException
import com.jetbrains.rd.platform.codeWithMe.transport.protocol.frames.ResumeFrame
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.threading.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.channels.ServerSocketChannel
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SocketTransportTest {
  private val lifetime = LifetimeDefinition()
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
    val acceptor = SocketTransportAcceptor(lifetime, server) { it.transportType == "socket" }
    lifetime.launch(Dispatchers.IO) { while (true) taken.put(acceptor.accept()) }

    val declinedOnly = TransportCreatorRegistry(lifetime).apply { addCreator(SocketTransportCreator(address, TransportType("declined"))) }
    assertFailsWith<ConnectionException> { withTimeout(5000) { declinedOnly.createTransports(lifetime) } }

    val registry = TransportCreatorRegistry(lifetime)
    registry.addCreators(listOf(SocketTransportCreator(address, TransportType("declined")), SocketTransportCreator(address)))
    val client = withTimeout(5000) { registry.createTransports(lifetime) }
    assertEquals(TransportType("socket"), client.frameFormat())
    val host = taken.poll(5, TimeUnit.SECONDS)!!
    assertEquals(TransportType("socket"), host.frameFormat())

    host.connection().startReading()
    client.connection().writeFrame(ResumeFrame(7))
    assertEquals(7, withTimeout(5000) { host.connection().receiveFrame() }.lastReceivedNumber)
  }
}
