/*
 * Holds one connection's settings as an immutable, serializable record: a name, primary and
 * fallback addresses, capabilities and session entries, plus optional proxy, token, port and
 * credential data.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.lobby.HideableString as Endpoint
import com.jetbrains.codeWithMe.lobby.WsRelayHostConnectionData as ProxySettings

import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import kotlinx.serialization.Serializable
import java.net.URI

/**
 * Fields with no default value (name, address, fallbackAddress, capabilities, endpoints) must be
 * present when decoding; the rest decode as null when absent.
 */
@Serializable
data class ConnectionConfig2(
  val name: String,
  val title: String? = null,
  @Serializable(with = UriSerializer::class)
  val address: URI,
  @Serializable(with = UriSerializer::class)
  val fallbackAddress: URI,
  val proxy: ProxySettings? = null,
  val capabilities: Set<Capability>,
  val token: String? = null,
  val endpoints: List<SessionInfo>,
  val port: Int? = null,
  val credentials: Endpoint? = null
) {
  /**
   * Empty, but extension functions can be declared on ConnectionConfig2.Companion.
   */
  companion object
}
