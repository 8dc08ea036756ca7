/*
 * Describes a tunnel as a source URI, a target URI and string headers, for kotlinx serialization.
 */
package com.jetbrains.codeWithMe.certificates

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Both URIs are encoded through the imported string serializer, and headers hold one value per
 * name.
 */
@Serializable
data class TunnelConfig(
  @Serializable(with = UriSerializer::class) val source: URI,
  @Serializable(with = UriSerializer::class) val target: URI,
  val headers: Map<String, String>,
)
