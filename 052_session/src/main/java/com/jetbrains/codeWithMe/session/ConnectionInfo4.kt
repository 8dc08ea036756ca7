/*
 * Serializable holder for an optional user name, capability list and token.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * All properties default to null, so any may be missing when decoded.
 */
@Serializable
data class ConnectionInfo4(
  val userName: String? = null,
  val capabilities: List<String>? = null,
  val token: String? = null
)
