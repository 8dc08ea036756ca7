/*
 * Serializable settings for a session: a name, its links, a set of participant capabilities, and
 * an optional alias and description.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Alias and description default to null, so input may omit them; participants being a Set drops
 * duplicate capabilities.
 */
@Serializable
data class SessionConfig(
  val participants: Set<Capability>,
  val sessionName: String,
  val links: List<SessionInfo>,
  val alias: String? = null,
  val description: String? = null,
) {
  companion object
}
