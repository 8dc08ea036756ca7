/*
 * Holds one product build as a kotlinx.serialization record: product code and version, client,
 * JRE, JDK, server and agent artifacts, remote settings and capabilities; properties with defaults
 * may be missing from input, the rest are required.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as Artifact
import com.jetbrains.codeWithMe.config.ArtifactInfo as Jdk
import com.jetbrains.codeWithMe.config.RemoteSettings as Product
import com.jetbrains.codeWithMe.session.Capability as ModuleSpec

import kotlinx.serialization.Serializable

/**
 * Artifact and Jdk alias the same ArtifactInfo type; the deprecated URL parameters must still be
 * passed, but any Kotlin reference to them fails to compile.
 */
@Serializable
data class ProductBuild(
    val productCode: String,
    val buildVersion: String,

    val clientArtifact: Artifact? = null,
    val jreArtifact: Artifact? = null,
    val compatibleClientUrl: String,
    @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientUrl: String,
    val clientChecksum: String?,
    @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreUrl: String?,

    val jdk: Jdk? = null,
    val artifacts: List<Artifact>,
    val serverArtifact: Artifact? = null,
    val productInfo: Product? = null,
    val plugins: Set<ModuleSpec>,

    val serverUrl: String? = null,
    val agentUrl: String? = null,
    val agentArtifact: Artifact? = null,
)
