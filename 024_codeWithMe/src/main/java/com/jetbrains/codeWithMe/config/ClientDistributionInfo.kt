package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ClientDistributionInfo(
  val productName: String,
  val productVersion: String,
  val clientArchive: Archive? = null,
  val jreArchive: Archive? = null,
  val clientBuild: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientId: String,
  val clientUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreBuild: String?,
  val jreDownload: JreDownload? = null,
  val archives: List<Archive>,
  val extraArchive: Archive? = null,
  val remoteSettings: RemoteSettings? = null,
  val clientFlavors: Set<ArtifactInfo>,
  val buildNumber: String? = null,
  val jreBuildNumber: String? = null,
  val fallbackArchive: Archive? = null
)
