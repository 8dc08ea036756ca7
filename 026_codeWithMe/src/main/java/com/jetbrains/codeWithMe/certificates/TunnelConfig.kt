package com.jetbrains.codeWithMe.certificates

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class TunnelConfig(
  @Serializable(with = UriSerializer::class) val source: URI,
  @Serializable(with = UriSerializer::class) val target: URI,
  val headers: Map<String, String>,
)
