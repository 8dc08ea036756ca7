package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString as ConnectionSettings
import com.jetbrains.codeWithMe.lobby.WsRelayHostConnectionData as AuthConfig

import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Serializable connection data.
 * name - server name
 * token - optional token
 * serverUri - server address
 * gatewayUri - gateway address
 * capabilities - set of server capabilities
 * projects - list of available projects
 * settings - optional connection settings
 */
@Serializable
data class ConnectionInfo(
  val name: String,
  val token: String? = null,
  @Serializable(with = UriSerializer::class) val serverUri: URI,
  @Serializable(with = UriSerializer::class) val gatewayUri: URI,
  val auth: AuthConfig? = null,
  val capabilities: Set<Capability>,
  val description: String? = null,
  val projects: List<SitePair>,
  val port: Int? = null,
  val settings: ConnectionSettings? = null,
) {
  companion object
}
