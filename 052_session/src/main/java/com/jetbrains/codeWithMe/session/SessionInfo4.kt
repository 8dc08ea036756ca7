/*
 * Serializable value holding a set of capabilities, a name, connection entries and optional text
 * fields.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Because title and description have null defaults, input that lacks them still deserializes.
 */
@Serializable
data class SessionInfo4(
  val participants: Set<Capability>,
  val name: String,
  val entries: List<ConnectionInfo3>,
  val title: String? = null,
  val description: String? = null,
)
