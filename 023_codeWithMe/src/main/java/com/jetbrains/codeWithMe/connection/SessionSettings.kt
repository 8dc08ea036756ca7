package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable
data class SessionSettings(
  val flags: Set<ClientModule>,
  val name: String,
  val items: List<SessionDescriptor>,
  val description: String? = null,
  val hint: String? = null,
)
