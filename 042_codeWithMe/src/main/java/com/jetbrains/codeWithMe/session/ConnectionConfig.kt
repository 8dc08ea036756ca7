/*
 * Pairs a local and a remote URI with a header map in one value that kotlinx.serialization can
 * encode.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * java.net.URI has no built-in kotlinx serializer, so both URI fields name UriSerializer
 * explicitly.
 */
@Serializable
data class ConnectionConfig(
  @Serializable(with = UriSerializer::class) val localUri: URI,
  @Serializable(with = UriSerializer::class) val remoteUri: URI,
  val headers: Map<String, String>,
)
