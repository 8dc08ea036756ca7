package com.intellij.platform.split.connection.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

/**
 * A datagram socket shared by several users: each received packet goes to the handlers advised for its sender,
 * or, when none is, to the handlers of the remaining packets.
 */
interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress?

  fun send(data: ByteArray, address: InetSocketAddress)

  /** Passes the packets coming from [address] to [handler] while [lifetime] is alive. */
  fun adviseOnSpecificAddressPackets(lifetime: Lifetime, address: InetSocketAddress, handler: (ByteArray) -> Unit)

  /** Passes the packets that no handler of [adviseOnSpecificAddressPackets] takes to [handler] while [lifetime] is alive. */
  fun adviseOnRemainingPackets(lifetime: Lifetime, handler: (InetSocketAddress, ByteArray) -> Unit)
}
