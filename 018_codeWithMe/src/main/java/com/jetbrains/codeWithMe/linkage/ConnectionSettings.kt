/*
 * Bundles a server URI, a relay URI and request headers into one kotlinx-serializable value, with
 * both URIs handled by the imported UriSerializer.
 */
package com.jetbrains.codeWithMe.linkage

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI

import kotlinx.serialization.Serializable

/**
 * Since headers is a mutable var inside a data class, changing it after construction also changes
 * this object's equals and hashCode results.
 */
@Serializable
data class ConnectionSettings constructor(
  @Serializable(with = UriSerializer::class) val serverUri: URI,
  @Serializable(with = UriSerializer::class) val relayUri: URI,
  var headers: MutableMap<String, String>,
)
