/*
 * Holds a serializable description of a client build: identity, version, artifacts, modules,
 * platform, checksums, feature flags and build metadata.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, but clientId, clientUrl, jreId, jreUrl,
 * modules and features must be present, even the nullable ones; Kotlin code that reads clientUrl
 * or jreUrl will not compile.
 */
@Serializable
data class ClientDescriptor(
    val name: String,
    val version: String,
    val jreArtifact: ArtifactSpec? = null,
    val clientArtifact: ArtifactSpec? = null,
    val clientId: String,
    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientUrl: String,
    val jreId: String?,
    @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreUrl: String?,
    val platform: PlatformSpec? = null,
    val modules: List<ArtifactSpec>,
    val extraArtifact: ArtifactSpec? = null,
    val checksums: ChecksumSet? = null,
    val features: Set<FeatureFlag>,
    val buildNumber: String? = null,
    val buildTag: String? = null,
    val debugArtifact: ArtifactSpec? = null
)
