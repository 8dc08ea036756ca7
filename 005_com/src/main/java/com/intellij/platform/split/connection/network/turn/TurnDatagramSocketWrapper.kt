/*
 * Routes UDP traffic over one socket. A daemon thread receives each packet and hands it to the
 * handlers advised for its sender, or to the catch-all handlers when that sender has none.
 * Outgoing data goes straight to the peer unless a relay server is set and the peer has an active
 * channel. In that case it is framed as ChannelData and sent to the relay instead.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.network.IDatagramSocketWrapper
import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

private val logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)

/**
 * A UDP socket whose received packets go to the handlers advised for their sender. While a TURN allocation
 * relays through [relayServer], packets to a peer with an active channel in [peersByChannel] go through that channel.
 * The socket is closed when [lifetime] ends.
 */
class TurnDatagramSocketWrapper(lifetime: Lifetime, private val socket: DatagramSocket) : IDatagramSocketWrapper {
  // Keyed by channel number, but send scans all values for the peer address, so each send costs
  // time in proportion to the channel count.
  val peersByChannel: MutableMap<Char, ChannelInfo> = ConcurrentHashMap()

  // Volatile so senders see a newly set relay address without locking; while it is null every send
  // goes direct.
  @Volatile
  var relayServer: InetSocketAddress? = null

  private val handlers = ConcurrentHashMap<InetSocketAddress, CopyOnWriteArrayList<(ByteArray) -> Unit>>()
  private val remainingHandlers = CopyOnWriteArrayList<(InetSocketAddress, ByteArray) -> Unit>()

  override val localAddress: InetSocketAddress? get() = socket.localSocketAddress as? InetSocketAddress

  init {
    thread(isDaemon = true, name = "TURN socket $localAddress") { receiveLoop() }
    // Closing the socket makes the blocked receive throw, and the loop then exits because isClosed
    // is true.
    lifetime.onTermination { socket.close() }
  }

  override fun send(data: ByteArray, address: InetSocketAddress) {
    // Read once into a local so the null check and the use see the same relay address.
    val server = relayServer
    val channel = activeChannelTo(address)
    if (server == null || channel == null) {
      sendDirectly(data, address)
      return
    }
    // ChannelData: the channel number, the data length, then the data (RFC 5766, 11.4)
    val packet = ByteArray(4 + data.size)
    // Big-endian, so channel 0x4001 carrying 5 bytes gives the header bytes 0x40 0x01 0x00 0x05.
    packet[0] = (channel.channelNumber.code shr 8).toByte()
    packet[1] = channel.channelNumber.code.toByte()
    packet[2] = (data.size shr 8).toByte()
    packet[3] = data.size.toByte()
    data.copyInto(packet, 4)
    sendDirectly(packet, server)
  }

  fun activeChannelTo(address: InetSocketAddress): ChannelInfo? =
    peersByChannel.values.firstOrNull { it.peerAddress == address && it.state.get() == ChannelState.ACTIVE }

  fun sendDirectly(data: ByteArray, address: InetSocketAddress) {
    socket.send(DatagramPacket(data, data.size, address))
  }

  override fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit) {
    // computeIfAbsent gives concurrent callers for one address the same list.
    val addressHandlers = handlers.computeIfAbsent(address) { CopyOnWriteArrayList() }
    addressHandlers.add(handler)
    lifetime.onTermination { addressHandlers.remove(handler) }
  }

  override fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit) {
    remainingHandlers.add(handler)
    lifetime.onTermination { remainingHandlers.remove(handler) }
  }

  /** Passes [data] that came from [from], directly or relayed by the TURN server, to the handlers of [from]. */
  fun deliver(from: InetSocketAddress, data: ByteArray) {
    val addressHandlers = handlers[from]
    // An address with no list, or whose handlers all ended with their lifetimes, falls through to
    // the remaining handlers.
    if (addressHandlers.isNullOrEmpty()) remainingHandlers.forEach { it(from, data) }
    else addressHandlers.forEach { it(data) }
  }

  private fun receiveLoop() {
    // One buffer sized for the largest UDP payload, reused for every packet; each packet is copied
    // out at its own length before delivery.
    val buffer = ByteArray(65536)
    while (!socket.isClosed) {
      val packet = DatagramPacket(buffer, buffer.size)
      try {
        socket.receive(packet)
        deliver(packet.socketAddress as InetSocketAddress, buffer.copyOf(packet.length))
      }
      catch (e: IOException) {
        // After close this exception is the expected way out of the loop, so it is not logged.
        if (!socket.isClosed) logger.warn("Receiving on $localAddress failed: ${e.message}", e)
      }
      catch (t: Throwable) {
        // Any other failure, such as a throwing handler, is logged and the loop keeps receiving.
        logger.error("Handling a packet on $localAddress failed: ${t.message}", t)
      }
    }
  }
}
