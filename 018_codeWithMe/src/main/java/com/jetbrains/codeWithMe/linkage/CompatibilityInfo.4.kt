package com.jetbrains.codeWithMe.linkage

import kotlinx.serialization.Serializable

/**
 * Serializable data holder for client and JRE compatibility details.
 */
@Serializable
data class CompatibilityInfo(
  val clientId: String,
  val buildNumber: String,
  val clientBuild: PeerInfo? = null,
  val backupAddress: PeerInfo? = null,
  val compatibleClientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val compatibleJreUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val options: Credentials? = null,
  val artifacts: List<PeerInfo>,
  val bootstrap: PeerInfo? = null,
  val config: ConnectionOptions? = null,
  val flags: Set<Flag>,
  val clientVersion: String? = null,
  val jreId: String? = null
)
