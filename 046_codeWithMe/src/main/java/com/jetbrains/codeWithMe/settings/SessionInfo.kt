/*
 * Holds one session's connection, project and participant details as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.jetbrains.codeWithMe.settings

import com.jetbrains.codeWithMe.session.Capability as Participant
import kotlinx.serialization.Serializable

/**
 * extras and password default to null, so callers may omit them; participants is a Set, so
 * duplicates collapse.
 */
@Serializable
data class SessionInfo(
  val host: String,

  val user: String,

  val token: String,

  val projectName: String,

  val title: String,

  val participants: Set<Participant>,

  val extras: List<Credentials>? = null,

  val password: String? = null,
)
