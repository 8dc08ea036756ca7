/*
 * Holds a serializable description of a JDK distribution: vendor, version, install directory,
 * optional archive artifacts, a list of parts and a set of capabilities. Its two error-level
 * deprecated fields cannot be referenced from Kotlin code but are still part of the serialized
 * form.
 */
package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.settings.Credentials

import kotlinx.serialization.Serializable

/**
 * Under default Json settings, properties with defaults may be missing when decoding. Those
 * without defaults must be present, including the nullable jreUrl and suffix.
 */
@Serializable
data class JdkDescriptor(
  val vendor: String,

  val version: String,

  val archive: ArtifactInfo? = null,

  val fallbackArchive: ArtifactInfo? = null,

  val installDir: String,

  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,

  val jreUrl: String?,

  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val suffix: String?,

  val extra: ArtifactInfo? = null,

  val parts: List<ArtifactInfo>,

  val testArchive: ArtifactInfo? = null,

  val platform: Credentials? = null,

  val options: Set<Capability>,

  val flavor: String? = null,

  val variant: String? = null,

  val checksumArchive: ArtifactInfo? = null
)
