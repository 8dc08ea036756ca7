/*
 * Tests TurnClient against a TURN server on the loopback interface. The server answers an unsigned
 * or stale request with 401 or 438 plus realm "local" and its current nonce, then grants whatever
 * is asked. It records every request and every ChannelData frame in queues, so tests can check the
 * client's requests in order. Tests change nonce, lifetime or errorCode on the fly to force
 * refresh-with-nonce, allocation end and failure paths. Each test builds a new lifetime, server,
 * socket and client, and tearDown ends the lifetime and closes the server socket.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.StunTurnServer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.lifetime.isNotAlive
import kotlinx.coroutines.runBlocking
import org.ice4j.Transport
import org.ice4j.TransportAddress
import org.ice4j.attribute.Attribute
import org.ice4j.attribute.AttributeFactory
import org.ice4j.attribute.NonceAttribute
import org.ice4j.message.Message
import org.ice4j.message.MessageFactory
import org.ice4j.message.Response
import org.ice4j.stack.StunStack
import org.ice4j.stack.TransactionID
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.time.Duration.Companion.milliseconds

/** A TURN server on the loopback interface that asks for credentials, then grants what it is asked. */
private class LocalTurnServer : AutoCloseable {
  /**
   * Port 0 picks a free port, which the client's turn: URI then names.
   */
  val socket = DatagramSocket(0, InetAddress.getLoopbackAddress())
  /**
   * A fixed address handed out as the relayed address. Nothing listens on it.
   */
  val relayed = TransportAddress(InetAddress.getLoopbackAddress(), 50000, Transport.UDP)
  val requests = LinkedBlockingQueue<Message>()
  val channelData = LinkedBlockingQueue<ByteArray>()
  @Volatile var lifetime = 600
  @Volatile var nonce = "n1"
  @Volatile var errorCode: Int? = null
  /**
   * Set from the source of the last packet received, so responses and pushed packets go to the
   * client's socket.
   */
  @Volatile var client: InetSocketAddress? = null
  private val stack = StunStack()

  init {
    thread(isDaemon = true) {
      val buffer = ByteArray(2048)
      while (!socket.isClosed) {
        val packet = DatagramPacket(buffer, buffer.size)
        // Closing the socket makes receive throw, which ends the daemon thread.
        runCatching { socket.receive(packet) }.onFailure { return@thread }
        client = packet.socketAddress as InetSocketAddress
        val data = buffer.copyOf(packet.length)
        // The same 01 bit test as the client separates ChannelData, kept raw, from STUN messages.
        if ((data[0].toInt() and 0xC0) == 0x40) channelData.add(data) else answer(Message.decode(data, 0, data.size))
      }
    }
  }

  private fun answer(request: Message) {
    requests.add(request)
    // The nonce is compared as text. A request without one gets 401, and one with a different
    // value gets 438.
    val sentNonce = (request.getAttribute(Attribute.NONCE) as? NonceAttribute)?.nonce?.let { String(it) }
    val response: Response = when {
      // Send indications are recorded but never answered.
      request.messageType == Message.SEND_INDICATION -> return
      sentNonce != nonce -> MessageFactory.createAllocationErrorResponse(if (sentNonce == null) 401.toChar() else 438.toChar()).apply {
        putAttribute(AttributeFactory.createRealmAttribute("local".toByteArray()))
        putAttribute(AttributeFactory.createNonceAttribute(nonce.toByteArray()))
      }
      // Checked only after the nonce check, so a set error code hits signed requests, never the
      // first unsigned one.
      errorCode != null -> MessageFactory.createAllocationErrorResponse(errorCode!!.toChar())
      request.messageType == Message.ALLOCATE_REQUEST ->
        MessageFactory.createAllocationResponse(request as org.ice4j.message.Request, TransportAddress(client!!, Transport.UDP), relayed, lifetime)
      request.messageType == Message.REFRESH_REQUEST -> MessageFactory.createRefreshResponse(lifetime)
      request.messageType == Message.CHANNELBIND_REQUEST -> MessageFactory.createChannelBindResponse()
      else -> MessageFactory.createCreatePermissionResponse()
    }
    // The copied transaction ID is what lets the client match the response to its pending future.
    response.setTransactionID(request.transactionID)
    send(response)
  }

  fun send(message: Message) {
    val bytes = message.encode(stack)
    socket.send(DatagramPacket(bytes, bytes.size, client))
  }

  fun send(bytes: ByteArray) = socket.send(DatagramPacket(bytes, bytes.size, client))

  /**
   * Fails the test after 5 s without a request.
   */
  fun nextRequest(): Message = assertNotNull(requests.poll(5, TimeUnit.SECONDS))

  override fun close() = socket.close()
}

class TurnClientTest {
  private val lifetime = LifetimeDefinition()
  private val server = LocalTurnServer()
  private val socket = TurnDatagramSocketWrapper(lifetime, DatagramSocket(0, InetAddress.getLoopbackAddress()))
  private val client = TurnClient(lifetime, socket, StunTurnServer("turn:${InetAddress.getLoopbackAddress().hostAddress}:${server.socket.localPort}",
                                                                   HideableString("user"), HideableString("secret")))
  private val peer = TransportAddress(InetAddress.getLoopbackAddress(), 40000, Transport.UDP)

  @AfterTest
  fun tearDown() {
    lifetime.terminate()
    server.close()
  }

  @Test
  fun `allocates with the credentials the server asks for`() = runBlocking {
    val allocation = client.allocate()

    assertEquals(InetSocketAddress(server.relayed.address, server.relayed.port), allocation.relayedAddress)
    // The first Allocate goes out unsigned. The second carries USERNAME and MESSAGE-INTEGRITY
    // after the 401.
    assertEquals(null, server.nextRequest().getAttribute(Attribute.USERNAME))
    val withAuth = server.nextRequest()
    assertNotNull(withAuth.getAttribute(Attribute.USERNAME))
    assertNotNull(withAuth.getAttribute(Attribute.MESSAGE_INTEGRITY))
    assertEquals(allocation, client.activeAllocationOrNull)
  }

  @Test
  fun `bound channel carries data both ways`() = runBlocking {
    client.allocate()
    client.channelBind('\u4000', peer)
    // Channel 0x4000 is the first number TURN allows for channels.
    assertEquals(ChannelState.ACTIVE, socket.peersByChannel['\u4000']!!.state.get())
    val received = LinkedBlockingQueue<ByteArray>()
    socket.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(peer.address, peer.port)) { received.add(it) }

    socket.send(byteArrayOf(1, 2, 3), InetSocketAddress(peer.address, peer.port))
    // The frame is 40 00 (channel), 00 03 (length), then the three data bytes.
    assertContentEquals(byteArrayOf(0x40, 0, 0, 3, 1, 2, 3), server.channelData.poll(5, TimeUnit.SECONDS))
    server.send(byteArrayOf(0x40, 0, 0, 2, 7, 8))
    assertContentEquals(byteArrayOf(7, 8), received.poll(5, TimeUnit.SECONDS))
  }

  @Test
  fun `sends to a peer without channel after creating a permission and receives data indications`() = runBlocking {
    client.allocate()
    // Drains the unsigned and the signed Allocate.
    repeat(2) { server.nextRequest() }
    val received = LinkedBlockingQueue<ByteArray>()
    socket.adviseOnSpecificAddressPackets(lifetime, InetSocketAddress(peer.address, peer.port)) { received.add(it) }

    client.send(byteArrayOf(5), peer)
    // No permission exists yet for the peer, so send first issues CreatePermission and only then
    // the Send indication.
    assertEquals(Message.CREATEPERMISSION_REQUEST, server.nextRequest().messageType)
    val indication = server.nextRequest()
    assertEquals(Message.SEND_INDICATION, indication.messageType)
    assertContentEquals(byteArrayOf(5), (indication.getAttribute(Attribute.DATA) as org.ice4j.attribute.DataAttribute).data)

    val transactionId = TransactionID.createNewTransactionID().bytes
    server.send(MessageFactory.createDataIndication(peer, byteArrayOf(9), transactionId).apply { setTransactionID(transactionId) })
    assertContentEquals(byteArrayOf(9), received.poll(5, TimeUnit.SECONDS))
  }

  @Test
  fun `refresh retries with a fresh nonce and a zero lifetime ends the allocation`() = runBlocking {
    val allocation = client.allocate()
    server.nonce = "n2"
    // From now on, a Refresh is first refused as stale and then granted with a lifetime of 0.
    server.lifetime = 0
    client.refreshAllocation()

    // Skips the two Allocate requests. Then come the Refresh with the old nonce n1 and its retry
    // with n2.
    repeat(2) { server.nextRequest() }
    assertEquals("n1", String((server.nextRequest().getAttribute(Attribute.NONCE) as NonceAttribute).nonce))
    assertEquals("n2", String((server.nextRequest().getAttribute(Attribute.NONCE) as NonceAttribute).nonce))
    // The success handler's response to lifetime 0 is expected to end the allocation's lifetime.
    assert(allocation.lifetime.isNotAlive)
  }

  @Test
  fun `an error response fails the request`() = runBlocking {
    client.allocate()
    server.errorCode = 403
    // The signed ChannelBind gets 403, which execute does not retry.
    assertFailsWith<TurnError> { client.channelBind('\u4001', peer) }
    assertFalse(socket.peersByChannel['\u4001']?.state?.get() == ChannelState.ACTIVE)
  }

  @Test
  fun `keep-alive refreshes the allocation when half of its lifetime is gone`() = runBlocking {
    // A 1-second allocation, so keep-alive with a 100 ms tick should refresh within about half a
    // second.
    server.lifetime = 1
    client.allocate()
    repeat(2) { server.nextRequest() }
    client.startKeepAlive(100.milliseconds)

    assertEquals(Message.REFRESH_REQUEST, server.nextRequest().messageType)
    assert(client.isKeepAliveThreadRunning.get())
  }
}
