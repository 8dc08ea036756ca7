package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
/**
 * Basic session info parameters.
 *
 * @param[capabilities] Set of capabilities of the session
 */
data class SessionInfo3(
  val capabilities: Set<Capability>,
  val userName: String,
  val participants: List<ConnectionInfo>,
  val joinToken: String? = null,
  val description: String? = null,
)
