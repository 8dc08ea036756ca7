/*
 * Holds a product build's name, number, JRE version and platform set as a kotlinx-serializable
 * record, with optional extra files, signature and checksum.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as ExtraFile

import kotlinx.serialization.Serializable

/**
 * The two deprecated fields are still serialized, but Kotlin code that names them fails to
 * compile; fields with defaults may be missing from decoded input.
 */
@Serializable
data class ProductDescriptor(
  val productName: String,
  val buildNumber: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientId: String,
  val jreVersion: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreId: String?,
  val platforms: Set<Capability>,
  val extraFiles: List<ExtraFile>? = null,
  val signature: String? = null,
  val checksum: String? = null,
)
