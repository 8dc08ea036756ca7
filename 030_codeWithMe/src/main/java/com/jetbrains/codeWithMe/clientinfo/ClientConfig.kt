package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * A config that identifies client and some of its properties.
 */
@Serializable
data class ClientConfig(
  val productCode: String,

  val platform: String,

  @Deprecated(
    "Do not use, only compatibleClientUrl defines a unique ID for client",
    level = DeprecationLevel.ERROR
  )
  val compatibleClientUrl: String,

  val clientVersion: String?,

  @Deprecated(
    "Do not use, only compatibleJreUrl defines a unique ID for jre",
    level = DeprecationLevel.ERROR
  )
  val compatibleJreUrl: String?,

  val plugins: Set<Capability>,

  /**
   * Extra bundled dependencies for the client.
   */
  val bundles: List<BundleInfo>? = null,

  val comment: String? = null
)
