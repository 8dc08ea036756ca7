/*
 * Holds a serializable route: two URIs plus string headers.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * URIs use the aliased string serializer, since kotlinx.serialization has none built in for URI.
 */
@Serializable
data class Route(
  @Serializable(with = UriSerializer::class)
  val via: URI,
  @Serializable(with = UriSerializer::class)
  val target: URI,
  val headers: Map<String, String>,
)
