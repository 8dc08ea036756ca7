package com.jetbrains.codeWithMe.linkage

import kotlinx.serialization.Serializable

/**
 * Decoding fails if a field without a default is absent, even nullable text or compatibleJreUrl;
 * null-defaulted fields may be omitted.
 */
@Serializable
data class CompatibilityInfo(
  val clientId: String,
  val buildNumber: String,
  val clientBuild: PeerInfo? = null,
  val backupAddress: PeerInfo? = null,
  val clientUrl: String,
  val compatibleClientUrl: String,
  val text: String?,
  val compatibleJreUrl: String?,
  val options: Credentials? = null,
  val artifacts: List<PeerInfo>,
  val bootstrap: PeerInfo? = null,
  val config: ConnectionOptions? = null,
  val flags: Set<Flag>,
  val clientVersion: String? = null,
  val extraTag: String? = null
)
