/*
 * Serializable record of a session's name, connection kind, and optional description, tags and
 * location.
 */
package com.jetbrains.codeWithMe.certificates

import com.jetbrains.codeWithMe.config.ConnectionKind

import kotlinx.serialization.Serializable

/**
 * Fields defaulting to null are optional, so decoded input may omit them.
 */
@Serializable
data class SessionDescriptor(
  val name: String,
  val kind: ConnectionKind,
  val description: String? = null,
  val tags: List<String>? = null,
  val location: String? = null
)
