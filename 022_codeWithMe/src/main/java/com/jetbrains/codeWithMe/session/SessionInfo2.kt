/*
 * Holds one session's project, user, token, host, version, participants and endpoints as a
 * kotlinx-serializable value.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * When decoding, endpoints and description may be missing from the input and then default to null.
 */
@Serializable
data class SessionInfo2(
  val projectId: String,
  val userName: String,
  val token: String,
  val host: String,
  val version: String,
  val participants: Set<Capability>,
  val endpoints: List<ConnectionParams>? = null,
  val description: String? = null
)
