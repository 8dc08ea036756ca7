/*
 * Holds the details a client uses to locate and start a build as one serializable value. Note that
 * FeatureFlags and Platform are both aliases of ArtifactInfo. jreUrl and jreChecksum are
 * deprecated at error level, so Kotlin code cannot read them, yet they stay serialized fields.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ArtifactInfo as FeatureFlags
import com.jetbrains.codeWithMe.config.ArtifactInfo as Platform
import com.jetbrains.codeWithMe.config.RemoteSettings as SessionMode

import kotlinx.serialization.Serializable

/**
 * When decoding, fields without a default must be present, including the nullable checksums.
 * Defaulted fields may be missing.
 */
@Serializable
data class ClientConfig(
  val clientBuild: String,
  val jreBuild: String,
  val clientDistribution: FeatureFlags? = null,
  val jreDistribution: FeatureFlags? = null,
  val clientUrl: String,
  @Deprecated(
    message = "Do not use, only compatibleClientUrl defines a unique ID for client",
    level = DeprecationLevel.ERROR
  )
  val jreUrl: String,
  val clientChecksum: String?,
  @Deprecated(
    message = "Do not use, only compatibleJreUrl defines a unique ID for jre",
    level = DeprecationLevel.ERROR
  )
  val jreChecksum: String?,
  val platform: Platform? = null,
  val modules: List<FeatureFlags>,
  val launcher: FeatureFlags? = null,
  val jreLauncher: SessionMode? = null,
  val features: Set<Capability>,
  val clientMode: String? = null,
  val jreMode: String? = null,
  val extras: FeatureFlags? = null,
)
