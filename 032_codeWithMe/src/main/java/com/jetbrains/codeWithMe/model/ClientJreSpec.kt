/*
 * Describes one client build and its runtime as serializable data: product, version, download
 * URLs, supported platforms, optional route entries and a checksum.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Because extras and checksum default to null, decoding still succeeds when they are absent; the
 * ERROR-level deprecations stop Kotlin code from reading the two URLs but do not stop them being
 * serialized.
 */
@Serializable
data class ClientJreSpec(
  val productCode: String,
  val version: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val compatibleClientUrl: String,
  val downloadUrl: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val compatibleJreUrl: String?,
  val platforms: Set<ComponentSpec>,
  val extras: List<RouteEntry>? = null,
  val checksum: String? = null,
)
