/*
 * Describes how to reach a session, serialized with kotlinx.serialization, with both URIs written
 * as strings.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Decoding fails if name, serverUri, relayUri, capabilities or hosts is missing, since these have
 * no defaults.
 */
@Serializable
data class ConnectionInfo(
  val name: String,
  val token: String? = null,
  @Serializable(UriSerializer::class) val serverUri: URI,
  @Serializable(UriSerializer::class) val relayUri: URI,
  val proxy: ConnectionConfig? = null,
  val capabilities: Set<Capability>,
  val description: String? = null,
  val hosts: List<ConnectionParams>,
  val port: Int? = null,
) {
  /**
   * Empty, but lets extension functions target ConnectionInfo.Companion.
   */
  companion object
}
