/*
 * Bundles a remote URI, a local URI and a string header map as one serializable value, with both
 * URIs encoded through the imported URI serializer.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import kotlinx.serialization.Serializable
import java.net.URI

@Serializable
data class EndpointConfig(
  @Serializable(with = UriSerializer::class)
  val remoteUri: URI,

  @Serializable(with = UriSerializer::class)
  val localUri: URI,

  val headers: Map<String, String>,
)
