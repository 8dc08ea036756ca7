/*
 * Serializable record of a distribution's name, version, client and JRE locations, required
 * capabilities, and optional plugins, JRE build and extra text.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable
import kotlin.DeprecationLevel

/**
 * Only plugins, jreBuild and extra have defaults, so only these may be missing from decoded input,
 * where they become null. The two error-level deprecations block source references yet keep both
 * fields in the constructor and serialized form.
 */
@Serializable
data class DistributionInfo2(
  val productName: String,
  val productVersion: String,
  @Deprecated(level = DeprecationLevel.ERROR,
    message = "Do not use, only compatibleClientUrl defines a unique ID for client")
  val clientBuild: String,
  val clientUrl: String?,
  @Deprecated(level = DeprecationLevel.ERROR,
    message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
  val jreUrl: String?,
  val modules: Set<Capability>,
  val plugins: List<Member>? = null,
  val jreBuild: String? = null,
  val extra: String? = null
)
