package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.Serializable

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
