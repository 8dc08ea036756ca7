/*
 * Describes a connecting client as a kotlinx-serializable record of identity, download locations,
 * session capabilities and optional connection details.
 */
package com.jetbrains.codeWithMe.linkage

import com.jetbrains.codeWithMe.session.Capability as Flag

import kotlinx.serialization.Serializable

/**
 * Fields deprecated at ERROR level cannot be referenced from Kotlin source, but the serializer
 * still encodes and requires them; only extras and jreVersion may be absent from input.
 */
@Serializable
data class ClientInfo(
  val name: String,
  val version: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val platform: String,
  val clientUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val modules: Set<Flag>,
  val extras: List<ConnectionInfo>? = null,
  val jreVersion: String? = null,
)
