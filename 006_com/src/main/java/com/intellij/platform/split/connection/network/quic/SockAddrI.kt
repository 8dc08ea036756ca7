package com.intellij.platform.split.connection.network.quic

import com.ochafik.lang.jnaerator.runtime.NativeSize
import com.sun.jna.Memory
import com.sun.jna.Platform
import java.net.Inet6Address
import java.net.InetSocketAddress

/** A socket address laid out as the native `sockaddr_in` / `sockaddr_in6` that quiche takes. */
class SockAddrI(address: InetSocketAddress) {
  private val ip = address.address.address
  private val length = if (ip.size == 4) 16 else 28

  val quicheSockAddr: Memory = Memory(length.toLong()).apply {
    clear()
    val family = if (ip.size == 4) 2 else if (Platform.isMac()) 30 else if (Platform.isWindows()) 23 else 10
    if (Platform.isMac()) {
      setByte(0, length.toByte())
      setByte(1, family.toByte())
    }
    else {
      setShort(0, family.toShort())
    }
    // the port in network byte order, then the address (after the flow info for IPv6)
    setByte(2, (address.port shr 8).toByte())
    setByte(3, address.port.toByte())
    write(if (ip.size == 4) 4 else 8, ip, 0, ip.size)
    if (address.address is Inet6Address) setInt(24, (address.address as Inet6Address).scopeId)
  }

  val nativeSize: NativeSize get() = NativeSize(length.toLong())

  fun size(): Int = length
}

fun InetSocketAddress.getQuicheSockAddr(): SockAddrI = SockAddrI(this)
