/*
 * Holds the identifying strings for one session, its feature set and an optional tunnel list and
 * note as a serializable value.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.session.Capability as Feature
import kotlinx.serialization.Serializable

/**
 * Tunnels and note default to null, so serialized input may leave them out.
 */
@Serializable
data class SessionInfo(
  val serverName: String,
  val sessionKey: String,
  val userName: String,
  val projectName: String,
  val clientId: String,
  val capabilities: Set<Feature>,
  val tunnels: List<StringTriple>? = null,
  val note: String? = null
)
