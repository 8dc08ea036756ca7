/*
 * Holds a launch configuration as one serializable record: product identity, build number, a
 * plugin list, a feature set and optional ArtifactInfo and RemoteSettings entries. ConfigFlags and
 * ModuleSpec are both aliases of ArtifactInfo, and Participant is an alias of RemoteSettings.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as ConfigFlags
import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.config.ArtifactInfo as ModuleSpec
import com.jetbrains.codeWithMe.config.RemoteSettings as Participant
import kotlinx.serialization.Serializable

/**
 * Properties with a default of null may be absent from decoded input. The two deprecated versions
 * stay in the constructor, so the serializer still handles them, but ERROR level makes any Kotlin
 * code reading them fail to compile.
 */
@Serializable
data class LaunchConfig(
  val productName: String,
  val displayName: String,
  val clientUrl: ConfigFlags? = null,
  val jreUrl: ConfigFlags? = null,
  val buildNumber: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientVersion: String,
  val productCode: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreVersion: String?,
  val modules: ModuleSpec? = null,
  val plugins: List<ConfigFlags>,
  val helperUrl: ConfigFlags? = null,
  val settings: Participant? = null,
  val features: Set<Capability>,
  val vendor: String? = null,
  val releaseChannel: String? = null,
  val fallbackUrl: ConfigFlags? = null
)
