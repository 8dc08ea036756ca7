/*
 * Serializable description of one named connection: required server and client URIs, permissions
 * and endpoints, plus optional comment, credentials, token, port and settings that default to
 * null.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * The URIs go through the imported string serializer, because kotlinx.serialization has no
 * built-in one for java.net.URI.
 */
@Serializable
public data class ConnectionInfo(
  val name: String,
  val comment: String? = null,
  @Serializable(with = UriSerializer::class)
  val serverUri: URI,
  @Serializable(with = UriSerializer::class)
  val clientUri: URI,
  val auth: Credentials? = null,
  val permissions: Set<Permission>,
  val token: String? = null,
  val endpoints: List<Endpoint>,
  val port: Int? = null,
  val settings: Settings? = null,
) {
  /**
   * An empty companion still lets extension functions be declared on ConnectionInfo.Companion.
   */
  companion object
}
