/*
 * Serializable record of one session's connection details, permissions, and optional nested
 * connections and note.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Because items and note default to null, decoding accepts input where either field is missing.
 */
@Serializable
data class SessionInfo(
  val name: String,
  val url: String,
  val label: String,
  val key: String,
  val secret: String,
  val permissions: Set<Permission>,
  val items: List<ConnectionInfo>? = null,
  val note: String? = null,
)
