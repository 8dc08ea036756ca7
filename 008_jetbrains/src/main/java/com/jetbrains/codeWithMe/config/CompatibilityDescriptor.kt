/*
 * Serializable record pairing a product name and version with the compatible client, JRE and
 * platform capabilities.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Both URL fields are deprecated at error level, so Kotlin code cannot read them, while the three
 * null-defaulted fields may be left out of serialized input.
 */
@Serializable
data class CompatibilityDescriptor(
  val productName: String,
  val productVersion: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val clientVersion: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val platforms: Set<Capability>,
  val artifacts: List<Participant>? = null,
  val jreVersion: String? = null,
  val extraUrl: String? = null
)
