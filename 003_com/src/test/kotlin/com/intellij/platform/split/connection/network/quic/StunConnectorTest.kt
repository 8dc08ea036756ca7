package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import de.javawi.jstun.test.demo.StunServer
import java.net.DatagramSocket
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import org.jitsi.config.JitsiConfig
import org.jitsi.metaconfig.MetaconfigSettings
import kotlin.test.Test
import kotlin.test.assertEquals

class StunConnectorTest {
  @Test
  fun `stunned address is the one a STUN server on this machine sees`() {
    val loopback = InetAddress.getLoopbackAddress()
    // the server binds a second address too, for its changed-address answers: the next one in the loopback range
    val secondLoopback = InetAddress.getByAddress(loopback.address.also { it[3]++ })
    val (port, secondPort) = List(2) { DatagramSocket(0, loopback) }.map { it.use { free -> free.localPort } }
    val server = StunServer(port, loopback, secondPort, secondLoopback).apply { start() }
    val lifetime = LifetimeDefinition()
    // ice4j adds a SOFTWARE attribute whose odd length this server cannot parse: send the requests without it
    MetaconfigSettings.cacheEnabled = false
    System.setProperty("ice4j.software", "")
    JitsiConfig.reloadNewConfig()
    try {
      val socket = TurnDatagramSocketWrapper(lifetime, DatagramSocket(0, loopback))
      val url = StunTurnUrl(StunTurnUrl.Protocol.STUN, loopback.hostAddress, port)

      val stunned = runBlocking { StunConnector.getStunnedAddress(lifetime, listOf(url), socket) }

      assertEquals(socket.localAddress, stunned)
    }
    finally {
      System.clearProperty("ice4j.software")
      JitsiConfig.reloadNewConfig()
      MetaconfigSettings.cacheEnabled = true
      lifetime.terminate()
      server.stop()
    }
  }
}
