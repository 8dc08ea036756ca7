/*
 * Describes one client distribution as a kotlinx-serializable record: product name and version,
 * client and JRE builds, downloadable artifacts, optional remote settings and supported client
 * capabilities. Fields with a null default may be left out when the record is built.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Reading clientId or jreBuild fails to compile because of the error-level deprecation, yet both
 * remain constructor parameters without defaults and must still be supplied.
 */
@Serializable
data class ClientDistributionInfo(
  val productName: String,
  val productVersion: String,
  val clientArchive: ArtifactInfo? = null,
  val jreArchive: ArtifactInfo? = null,
  val clientBuild: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientId: String,
  val clientUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreBuild: String?,
  val jreDownload: ArtifactInfo? = null,
  val archives: List<ArtifactInfo>,
  val extraArchive: ArtifactInfo? = null,
  val remoteSettings: RemoteSettings? = null,
  val clientFlavors: Set<Capability>,
  val buildNumber: String? = null,
  val jreBuildNumber: String? = null,
  val fallbackArchive: ArtifactInfo? = null
)
