package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability as AccessRole
import com.jetbrains.codeWithMe.clientinfo.BundleInfo as Repository

import kotlinx.serialization.Serializable
import kotlin.DeprecationLevel

/**
 * Serializable description of a client: its name, version, download URLs, artifacts
 * and the optional repositories, checksum and signature.
 */
@Serializable
data class ClientDescriptor(
  val name: String,
  val version: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val url: String,
  val clientUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val artifacts: Set<AccessRole>,
  val repositories: List<Repository>? = null,
  val checksum: String? = null,
  val signature: String? = null
)
