package com.jetbrains.codeWithMe.session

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
