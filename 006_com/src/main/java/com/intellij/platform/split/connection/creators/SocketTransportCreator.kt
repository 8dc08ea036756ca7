/*
 * Opens a socket channel to a fixed address and wraps it in a SocketTransport. It then suspends
 * until the transport's connection state leaves ConnectingState. When connected it returns the
 * transport, on a FailedState it rethrows that state's exception, and for any other state it
 * returns null.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.property.ConnectedState
import com.intellij.platform.split.connection.property.ConnectingState
import com.intellij.platform.split.connection.property.FailedState
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.flow.first
import java.net.InetSocketAddress
import java.nio.channels.SocketChannel

/** Makes a [SocketTransport] to [address], where a [SocketTransportAcceptor] answers its offer. */
class SocketTransportCreator(
  private val address: InetSocketAddress,
  override val transportType: TransportType = TransportType("socket"),
) : TransportConnector {
  /**
   * The type id followed by the address's string form, so two creators of one type that point at
   * different addresses get different names.
   */
  override val name: String = "${transportType.stringId} $address"

  override suspend fun connect(transportLifetime: Lifetime): TransportInfo? {
    // the connect is started here and finished by the socket connection
    val channel = SocketChannel.open().apply {
      configureBlocking(false)
      connect(address)
      configureBlocking(true)
    }
    val transport = SocketTransport(transportLifetime, name, channel, transportType)
    return when (val state = transport.socket.connected.asFlow().first { it != ConnectingState }) {
      ConnectedState -> transport
      is FailedState -> throw state.exception
      else -> null
    }
  }
}
