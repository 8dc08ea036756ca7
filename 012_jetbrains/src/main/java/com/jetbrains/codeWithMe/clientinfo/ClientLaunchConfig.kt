/*
 * Describes, in serializable form, what is needed to launch a client: product and build
 * identifiers, optional download locations, a local client path, checksums, JVM options, modules,
 * capabilities and channel and platform strings.
 */
package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * When decoding, properties with default values may be left out, but the rest must be present,
 * even the nullable checksums. Reading clientId or jreChecksum from Kotlin fails to compile
 * because of their ERROR-level deprecation.
 */
@Serializable
data class ClientLaunchConfig(
  val productCode: String,
  val buildNumber: String,
  val clientUrl: FeatureFlags? = null,
  val jreUrl: FeatureFlags? = null,
  val clientPath: String,
  @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR, replaceWith = ReplaceWith(""))
  val clientId: String,
  val clientChecksum: String?,
  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR, replaceWith = ReplaceWith(""))
  val jreChecksum: String?,
  val jvmOptions: JvmOptions? = null,
  val modules: List<FeatureFlags>,
  val extraUrl: FeatureFlags? = null,
  val serverInfo: Settings? = null,
  val features: Set<Capability>,
  val channel: String? = null,
  val platform: String? = null,
  val mirrorUrl: FeatureFlags? = null,
)
