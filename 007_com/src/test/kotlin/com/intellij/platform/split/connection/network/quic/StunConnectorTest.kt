package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Request
import org.ice4j.stack.StunStack
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals

class StunConnectorTest {
  @Test
  fun `maintained binding reports the address the STUN server sees`() {
    val lifetime = LifetimeDefinition()
    val server = DatagramSocket(0, InetAddress.getLoopbackAddress())
    try {
      thread(isDaemon = true) {
        val buffer = ByteArray(1024)
        while (true) {
          val packet = DatagramPacket(buffer, buffer.size)
          runCatching { server.receive(packet) }.onFailure { return@thread }
          val request = Message.decode(buffer, 0, packet.length) as Request
          val response = MessageFactory.createBindingResponse(request, TransportAddress(packet.address, packet.port, Transport.UDP))
          response.setTransactionID(request.transactionID)
          val bytes = response.encode(StunStack())
          server.send(DatagramPacket(bytes, bytes.size, packet.socketAddress))
        }
      }
      val socket = TurnDatagramSocketWrapper(lifetime, DatagramSocket(0, InetAddress.getLoopbackAddress()))
      val url = StunTurnUrl(StunTurnUrl.Protocol.STUN, InetAddress.getLoopbackAddress().hostAddress, server.localPort)

      val stunned = StunConnector.maintainStunServerConnection(lifetime, socket, url, Duration.ofMillis(100)).get(5, TimeUnit.SECONDS)

      assertEquals(socket.localAddress, stunned)
    }
    finally {
      lifetime.terminate()
      server.close()
    }
  }
}
