/*
 * A kotlinx.serialization record of how to reach a session: a name, two URIs, capabilities,
 * certificates and optional extras.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as URISerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields that default to null may be left out of decoded input, both URIs use the aliased
 * serializer, and CertificateSerializer encodes each certificate in the list separately.
 */
@Serializable
data class ConnectionInfo(
  val name: String,
  val description: String? = null,
  @Serializable(with = URISerializer::class)
  val primaryUri: URI,
  @Serializable(with = URISerializer::class)
  val secondaryUri: URI,
  val settings: Endpoints? = null,
  val capabilities: Set<Capability>,
  val password: String? = null,
  val certificates: List<@Serializable(with = CertificateSerializer::class) X509Certificate>,
  val port: Int? = null,
)
