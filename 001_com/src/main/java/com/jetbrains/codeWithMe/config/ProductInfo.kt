/*
 * Holds a product build's details as a serializable record: code, build number, download
 * locations, supported platforms, and optional components and display text.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * clientUrl and jreUrl are deprecated at ERROR level, so Kotlin code that reads them fails to
 * compile, yet they stay in the serialized form; components, displayName and description default
 * to null, so input may omit them.
 */
@Serializable
data class ProductInfo(
  val productCode: String,
  val buildNumber: String,
  @Deprecated(level = DeprecationLevel.ERROR,
              message = "Do not use, only compatibleClientUrl defines a unique ID for client")
  val clientUrl: String,
  val downloadUrl: String?,
  @Deprecated(level = DeprecationLevel.ERROR,
              message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
  val jreUrl: String?,
  val platforms: Set<Platform>,
  val components: List<Component>? = null,
  val displayName: String? = null,
  val description: String? = null)
