/*
 * Describes a product build's downloadable client and JRE as a kotlinx-serializable value:
 * download locations, fallback, artifacts, checksums, platform and extra capability modules.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlin.DeprecationLevel
import kotlinx.serialization.Serializable

/**
 * Properties without defaults, including the nullable clientBuild and jreBuild, must be present
 * when deserializing. Kotlin code cannot reference arch or jreBuild because of their ERROR-level
 * deprecation, yet both are still passed to the constructor.
 */
@Serializable
data class DistributionInfo(
  val productCode: String,
  val buildNumber: String,
  val clientUrl: ConnectionOptions? = null,
  val jreUrl: ConnectionOptions? = null,
  val platform: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val arch: String,
  val clientBuild: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreBuild: String?,
  val clientArtifacts: Artifacts? = null,
  val jreArtifacts: List<ConnectionOptions>,
  val clientUrlFallback: ConnectionOptions? = null,
  val scope: Scope? = null,
  val extraModules: Set<Capability>,
  val clientChecksum: String? = null,
  val jreChecksum: String? = null,
  val jreTarget: ConnectionOptions? = null)
