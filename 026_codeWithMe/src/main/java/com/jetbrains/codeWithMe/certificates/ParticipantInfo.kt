/*
 * Serializable record of a participant's name, with optional display name and token.
 */
package com.jetbrains.codeWithMe.certificates

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoded input omit displayName and token.
 */
@Serializable
data class ParticipantInfo(
  val name: String,
  val displayName: String? = null,
  val token: String? = null
)
