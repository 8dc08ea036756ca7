/*
 * A serializable description of a client: product code and version, build number, permitted
 * features, and optional plugins and client and JRE versions. Reading either URL field from Kotlin
 * fails to compile, since both are deprecated at error level.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * With default kotlinx settings, plugins, clientVersion and jreVersion may be missing from input
 * and decode as null, while every other field, nullable or not, must be present.
 */
@Serializable
data class ClientSpec(
  val productCode: String,
  val productVersion: String,
  @Deprecated(
    message = "Do not use, only compatibleClientUrl defines a unique ID for client",
    level = DeprecationLevel.ERROR
  )
  val compatibleClientUrl: String,
  val clientBuildNumber: String?,
  @Deprecated(
    message = "Do not use, only compatibleJreUrl defines a unique ID for jre",
    level = DeprecationLevel.ERROR
  )
  val compatibleJreUrl: String?,
  val features: Set<Permission>,
  val plugins: List<Participant>? = null,
  val clientVersion: String? = null,
  val jreVersion: String? = null
)
