package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * A downloadable artifact that client, JRE and session descriptors name (a client or JRE archive,
 * an extra archive, its fallback): where it is fetched from and the checksum the download is
 * checked against, when there is one.
 */
@Serializable
data class ArtifactInfo(
  val url: String,
  val checksum: String? = null,
)
