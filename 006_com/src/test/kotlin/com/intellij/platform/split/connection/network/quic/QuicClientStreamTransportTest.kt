package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import kotlin.test.Test
import kotlin.test.assertFailsWith

class QuicClientStreamTransportTest {
  @Test
  fun `a connect gets as far as the native quiche library, which this machine lacks`() {
    val lifetime = LifetimeDefinition()
    val loopback = InetAddress.getLoopbackAddress()
    try {
      val socket = TurnDatagramSocketWrapper(lifetime, DatagramSocket(0, loopback))
      assertFailsWith<UnsatisfiedLinkError> {
        QuicClientStreamTransport(lifetime, socket, InetSocketAddress(loopback, 1), "localhost", Duration.ofSeconds(1))
      }
    }
    finally {
      lifetime.terminate()
    }
  }
}
