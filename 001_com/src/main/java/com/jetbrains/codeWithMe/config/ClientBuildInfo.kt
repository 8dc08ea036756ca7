/*
 * Describes one client build as a kotlinx-serializable record: its id, version, platform, optional
 * archive descriptors, an artifact list and a set of variants; Flags and ClientArtifacts both
 * alias ArtifactInfo.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as Flags
import com.jetbrains.codeWithMe.config.ArtifactInfo as ClientArtifacts
import com.jetbrains.codeWithMe.config.RemoteSettings as ClientConfig
import com.jetbrains.codeWithMe.session.Capability as Platform

import kotlinx.serialization.Serializable
import kotlin.DeprecationLevel

/**
 * Properties with defaults may be absent when decoding and become null, while the rest, including
 * the nullable clientUrl, must be present. The two ERROR-level deprecations make referencing
 * launcherName or compatibleJreUrl a compile error, yet both stay constructor parameters and so
 * remain serialized.
 */
@Serializable
data class ClientBuildInfo(
    val id: String,
    val version: String,

    val clientArchive: Flags? = null,
    val jreArchive: Flags? = null,

    val platform: String,

    @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleClientUrl defines a unique ID for client")
    val launcherName: String,
    val clientUrl: String?,
    @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
    val compatibleJreUrl: String?,
    val jreSpec: ClientArtifacts? = null,

    val artifacts: List<Flags>,
    val serverArchive: Flags? = null,
    val launcher: ClientConfig? = null,
    val variants: Set<Platform>,

    val vendor: String? = null,

    val updateUrl: String? = null,

    val fallbackArchive: Flags? = null,
) {
    /**
     * An empty companion gives extension functions a ClientBuildInfo.Companion receiver, and the
     * serialization plugin adds serializer() to it.
     */
    companion object
}
