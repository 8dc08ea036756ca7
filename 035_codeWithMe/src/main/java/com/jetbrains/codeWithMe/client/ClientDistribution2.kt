/*
 * Serializable description of a client distribution; referencing url or jreUrl in Kotlin fails to
 * compile, though both still serialize.
 */
package com.jetbrains.codeWithMe.client

import kotlinx.serialization.Serializable

/**
 * Only artifacts and checksum have defaults, so input may omit just those two keys.
 */
@Serializable
data class ClientDistribution2(
  val name: String,
  val version: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val url: String,
  val jreVersion: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val components: Set<Mode>,
  val artifacts: List<Artifact>? = null,
  val checksum: String? = null,
)
