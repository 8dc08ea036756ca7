/*
 * Immutable session description that kotlinx.serialization can encode and decode.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Input missing password or hostName decodes with null for those fields.
 */
@Serializable
data class SessionInfo2(
  val participants: Set<Capability>,
  val title: String,
  val permissions: List<ConnectionParams>,
  val password: String? = null,
  val hostName: String? = null
)
