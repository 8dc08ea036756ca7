/*
 * Holds an optional session name, tags and label for kotlinx serialization.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * The null defaults let input that lacks any of these fields still decode.
 */
@Serializable
data class SessionInfo2(
  val name: String? = null,
  val tags: List<String>? = null,
  val label: String? = null
)
