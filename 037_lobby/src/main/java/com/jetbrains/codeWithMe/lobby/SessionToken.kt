/*
 * Serializable record of a session id with optional user identity details.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * Only sessionId is required; absent optional fields decode as null.
 */
@Serializable
internal data class SessionToken(
  val sessionId: String,
  val username: String? = null,
  val email: String? = null,
  val organization: String? = null,
)
