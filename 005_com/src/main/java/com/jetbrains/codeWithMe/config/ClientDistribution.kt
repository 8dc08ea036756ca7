/*
 * Describes a client build for serialization: product and version, download URLs for a compatible
 * client and JRE, its module set, and optional extra artifacts and JRE details.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as ArtifactSpec
import com.jetbrains.codeWithMe.session.Capability as ModuleSpec

import kotlinx.serialization.Serializable

/**
 * Only the last three fields may be missing from decoded input; clientId has no default, so it
 * stays required even though its ERROR deprecation stops Kotlin code from reading it.
 */
@Serializable
data class ClientDistribution(
  val productName: String,
  val version: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientId: String,
  val compatibleClientUrl: String?,
  val compatibleJreUrl: String?,
  val modules: Set<ModuleSpec>,
  val extraArtifacts: List<ArtifactSpec>? = null,
  val jreVersion: String? = null,
  val jreBuild: String? = null
)
