/*
 * Serializable value pairing a host with an optional user and token.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Missing user or token fields decode to their null defaults.
 */
@Serializable
data class ConnectionParams(
  val host: String,
  val user: String? = null,
  val token: String? = null,
)
