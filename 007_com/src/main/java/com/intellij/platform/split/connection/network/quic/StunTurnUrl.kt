package com.intellij.platform.split.connection.network.quic

import java.net.URI

/** A STUN or TURN server URL such as `turn:host:3478?transport=udp` (RFC 7064/7065). */
data class StunTurnUrl(val protocol: Protocol, val host: String, val port: Int?) {
  enum class Protocol { STUN, TURN }

  /** The port, or the default STUN/TURN port 3478 when the URL names none. */
  val portNotNull: Int get() = port ?: 3478

  override fun toString(): String = "${protocol.name.lowercase()}:$host" + (port?.let { ":$it" } ?: "")

  companion object {
    fun parse(url: String): StunTurnUrl {
      val uri = URI(url)
      val protocol = Protocol.valueOf(uri.scheme.uppercase())
      val address = URI("//" + uri.schemeSpecificPart.substringBefore('?'))
      return StunTurnUrl(protocol, address.host ?: throw IllegalArgumentException("No host in $url"), address.port.takeIf { it >= 0 })
    }
  }
}
