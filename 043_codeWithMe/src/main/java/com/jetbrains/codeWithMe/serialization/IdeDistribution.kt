/*
 * Holds a kotlinx-serializable description of an IDE distribution: its name, client and optional
 * JRE URLs, a set of capabilities, optional plugin pairs and an extra URL.
 */
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * plugins and extraUrl have defaults, so they may be left out when decoding, and the ERROR-level
 * deprecation makes any Kotlin reference to clientId or jreId a compile error.
 */
@Serializable
data class IdeDistribution(
  val name: String,
  val clientUrl: String,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleClientUrl defines a unique ID for client")
  val clientId: String,
  val jreUrl: String?,
  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
  val jreId: String?,
  val modules: Set<Capability>,
  val plugins: List<StringPair>? = null,
  val extraUrl: String? = null,
)
