/*
 * Bundles a connection title and settings with optional description, tags and version for kotlinx
 * serialization.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ConnectionKind as HostAddress
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null, so decoded input may omit them.
 */
@Serializable
data class ConnectionInfo2(
  val title: String,
  val settings: HostAddress,
  val description: String? = null,
  val tags: List<String>? = null,
  val version: String? = null
)
