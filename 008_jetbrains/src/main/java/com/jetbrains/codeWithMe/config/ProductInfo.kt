/*
 * Holds the serializable description of a product build: its name and build number, client and JRE
 * artifacts with their download URLs, launch options, capability set and vendor details;
 * compatibleClientUrl and compatibleJreUrl act as the unique IDs, while clientId and jreId are
 * deprecated at error level.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlin.DeprecationLevel
import kotlinx.serialization.Serializable

/**
 * Under default kotlinx.serialization settings, properties without a default, including the
 * nullable compatibleJreUrl and jreId, must appear in the input, while defaulted ones may be
 * omitted.
 */
@Serializable
data class ProductInfo(
  val productName: String,
  val buildNumber: String,
  val clientArtifact: ArtifactInfo? = null,
  val jreArtifact: ArtifactInfo? = null,

  val compatibleClientUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientId: String,
  val compatibleJreUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreId: String?,
  val jreInfo: JreInfo? = null,
  val extraArtifacts: List<ArtifactInfo>,

  val extraArtifact: ArtifactInfo? = null,
  
  val launchOptions: LaunchOptions? = null,

  val productTypes: Set<Capability>,
  
  val vendorName: String? = null,
  
  val fullVersion: String? = null, 
  
  val extraInfo: ArtifactInfo? = null,
)
