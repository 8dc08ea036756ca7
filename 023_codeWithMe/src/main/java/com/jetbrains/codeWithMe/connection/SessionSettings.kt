/*
 * Bundles a session's capability set, name, descriptor list and optional description and hint as a
 * kotlinx-serializable value.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Because description and hint have defaults, decoding accepts input that omits them.
 */
@Serializable
data class SessionSettings(
  val flags: Set<Capability>,
  val name: String,
  val items: List<SessionDescriptor>,
  val description: String? = null,
  val hint: String? = null,
)
