/*
 * Bundles a server URI, a client URI and a header map into one serializable value, with both URIs
 * serialized through the imported string serializer.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class EndpointConfig(
  @Serializable(with = UriSerializer::class)
  val serverUri: URI,
  @Serializable(with = UriSerializer::class)
  val clientUri: URI,
  val headers: Map<String, String>,
)
