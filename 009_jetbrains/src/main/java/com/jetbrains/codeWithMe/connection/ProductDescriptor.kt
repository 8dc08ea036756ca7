/*
 * Describes a product build for serialization: code, version, checksum, platform flags, and
 * optional artifacts and JRE version, plus two URL fields that Kotlin source is barred from
 * referencing.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization's default settings, only properties with defaults may be missing
 * from input; nullable checksum and jreUrl must still appear.
 */
@Serializable
data class ProductDescriptor(
  val productCode: String,
  val version: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val checksum: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val platforms: Set<FeatureFlag>,
  val artifacts: List<ConnectionInfo>? = null,
  val jreVersion: String? = null,
  val extra: String? = null,
)
