/*
 * Holds a session's capability tags, title, link entries and optional text fields as serializable
 * data.
 */
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without description or comment, because both default to null.
 */
@Serializable
data class SessionState(
  val tags: Set<Capability>,
  val title: String,
  val entries: List<LinkLabel>,
  val description: String? = null,
  val comment: String? = null,
)
