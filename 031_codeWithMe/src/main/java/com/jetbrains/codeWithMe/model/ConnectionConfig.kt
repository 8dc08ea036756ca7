/*
 * Holds one set of connection settings as a serializable data record, with both URIs encoded
 * through a custom serializer.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.lobby.WsRelayHostConnectionData as AuthConfig
import com.jetbrains.codeWithMe.lobby.HideableString as CertificateChain

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import kotlinx.serialization.Serializable
import java.net.URI

/**
 * When decoding, fields with defaults may be absent and become null, while name, both URIs,
 * capabilities and projectPaths have no default and must be present.
 */
@Serializable
data class ConnectionConfig(
  val name: String,
  val description: String? = null,
  @Serializable(with = UriSerializer::class)
  val serverUri: URI,
  @Serializable(with = UriSerializer::class)
  val clientUri: URI,
  val auth: AuthConfig? = null,
  val capabilities: Set<Capability>,
  val hostName: String? = null,
  val projectPaths: List<PeerRecord>,
  val port: Int? = null,
  val options: CertificateChain? = null
) {
  /**
   * An empty companion gives extension functions a receiver, so they can be called as
   * ConnectionConfig.name().
   */
  companion object {}
}
