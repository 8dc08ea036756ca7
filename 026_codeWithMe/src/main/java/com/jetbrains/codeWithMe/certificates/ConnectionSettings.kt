package com.jetbrains.codeWithMe.certificates

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionSettings(
  val tags: Set<Tag>,
  val name: String,
  val entries: List<ParticipantInfo>,
  val hostUrl: String? = null,
  val password: String? = null,
) {
  companion object
}
