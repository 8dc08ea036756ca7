/*
 * Holds the serializable description of a distribution: its name and version, optional JRE version
 * and URL, a client URL, a set of capabilities, optional extra session descriptors and an optional
 * checksum.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Because the deprecation level is ERROR, Kotlin code cannot read clientUrl or jreUrl, yet both
 * stay in the constructor. extraFiles and checksum default to null, so input without them still
 * decodes.
 */
@Serializable
data class Distribution(
  val name: String,
  val version: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client",
              level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val jreVersion: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre",
              level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val modules: Set<Capability>,
  val extraFiles: List<SessionDescriptor>? = null,
  val checksum: String? = null
)
