/*
 * Holds one distribution entry that kotlinx.serialization reads and writes as a plain data class;
 * the alias ControlFlags and the alias JreConfig both name ArtifactInfo, so every artifact field
 * shares one type.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as ControlFlags
import com.jetbrains.codeWithMe.config.ArtifactInfo as JreConfig
import com.jetbrains.codeWithMe.config.RemoteSettings as Checksum
import com.jetbrains.codeWithMe.session.Capability as AccessRole

import kotlinx.serialization.Serializable

/**
 * Fields without defaults, including the nullable URLs, must be present when decoding; the two
 * ERROR-level deprecated fields are still required, yet Kotlin source cannot read them.
 */
@Serializable
data class DistributionInfo(
  val version: String,
  val platform: String,
  val clientDistribution: ControlFlags? = null,
  val jreDistribution: ControlFlags? = null,

  val downloadUrl: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val compatibleClientUrl: String,

  val jreUrl: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val compatibleJreUrl: String?,
  val jreConfig: JreConfig? = null,

  val extraFiles: List<ControlFlags>,
  val extraArchive: ControlFlags? = null,

  val checksum: Checksum? = null,
  val tags: Set<AccessRole>,

  val clientArgs: String? = null,
  val jreArgs: String? = null,
  val pluginArchive: ControlFlags? = null
)
