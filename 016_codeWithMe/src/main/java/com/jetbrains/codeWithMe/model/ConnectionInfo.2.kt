/*
 * Holds the details of a connection as one immutable record that kotlinx.serialization can encode
 * and decode.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * When decoding, any property that defaults to null may be left out, but every other one,
 * including the nullable token and password, must appear in the input.
 */
@Serializable
data class ConnectionInfo(
  val name: String,
  val version: String,
  val localEndpoint: Address? = null,
  val remoteEndpoint: Address? = null,
  val hostName: String,
  val hostId: String,
  val token: String?,
  val password: String?,
  val auth: Settings? = null,
  val addresses: List<Address>,
  val proxy: Address? = null,
  val role: Role? = null,
  val capabilities: Set<Capability>,
  val sessionId: String? = null,
  val description: String? = null,
  val serverUri: Address? = null
)
