/*
 * A serializable data record describing a client: its id and version, client and optional JRE
 * locations, a set of capabilities, and optional peer records and fallback.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Only peers and fallback have defaults, so decoded input may omit just those two; the ERROR-level
 * deprecated properties still serialize but cannot be referenced from Kotlin source.
 */
@Serializable
data class ClientInfo constructor (
  val id: String,
  val version: String,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleClientUrl defines a unique ID for client")
  val compatibleClientUrl: String,
  val jreUrl: String?,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
  val compatibleJreUrl: String?,
  val capabilities: Set<Capability>,
  val peers: List<PeerRecord>? = null,
  val fallback: String? = null
)
