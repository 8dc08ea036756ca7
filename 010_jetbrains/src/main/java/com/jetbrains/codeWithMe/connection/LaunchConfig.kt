/*
 * Holds the launch description of a product build as one immutable value that
 * kotlinx.serialization can encode and decode, including its version, build number, JRE and client
 * artifact references, checksums and permitted platforms.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Properties without defaults, including the deprecated clientUrl and jreUrl, stay required by the
 * generated serializer; ERROR-level deprecation only makes Kotlin source that references them fail
 * to compile.
 */
@Serializable
data class LaunchConfig(
  val product: String,
  val version: String,
  val jreArtifact: ArtifactRef? = null,
  val clientArtifact: ArtifactRef? = null,
  val buildNumber: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val jreVersion: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val jbrMeta: JbrMeta? = null,
  val artifacts: List<ArtifactRef>,
  val extraArtifact: ArtifactRef? = null,
  val checksums: Checksums? = null,
  val platforms: Set<Permission>,
  val vendor: String? = null,
  val suffix: String? = null,
  val fallbackArtifact: ArtifactRef? = null
)
