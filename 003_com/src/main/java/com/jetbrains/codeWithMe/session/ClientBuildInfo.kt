/*
 * Describes one client build, with its id, version, download URL, checksums, JRE, plugin and extra
 * artifacts, launch options and capability set, as a kotlinx.serialization type; Artifact and
 * JreConfig are both aliases of ArtifactInfo.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ArtifactInfo as Artifact
import com.jetbrains.codeWithMe.config.ArtifactInfo as JreConfig
import com.jetbrains.codeWithMe.config.RemoteSettings as PluginConfig

import kotlin.DeprecationLevel
import kotlinx.serialization.Serializable

/**
 * When decoded, properties without defaults must be present, so clientChecksum and jreUrl may be
 * null but not missing. clientPath and jreUrl are still constructor parameters and serialized, but
 * their ERROR-level deprecation makes any Kotlin reference to them fail to compile.
 */
@Serializable
data class ClientBuildInfo(
  val buildId: String,
  val version : String,
  val clientArtifact: Artifact? = null,
  val jreArtifact: Artifact? = null,
  val clientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientPath: String,
  val clientChecksum: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val jreConfig: JreConfig? = null,
  val artifacts: List<Artifact>,
  val pluginArtifact: Artifact? = null,
  val pluginConfig: PluginConfig? = null,
  val components: Set<Capability>,
  val jreChecksum: String? = null,
  val launchOptions: String? = null,
  val extraArtifact: Artifact? = null
)
