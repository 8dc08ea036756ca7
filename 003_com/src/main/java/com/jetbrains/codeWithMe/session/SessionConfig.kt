/*
 * Holds one session's settings as an immutable value that kotlinx.serialization can encode and
 * decode, keeping endpoints, participants, capabilities and optional plugin settings together in
 * one object.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ArtifactInfo as Artifact
import com.jetbrains.codeWithMe.config.ConnectionKind as SessionMode
import com.jetbrains.codeWithMe.config.RemoteSettings as PluginConfig

import kotlinx.serialization.Serializable

/**
 * When decoding, the five properties without defaults must be present or decoding fails, while
 * absent ones take their default values.
 */
@Serializable
data class SessionConfig(
    val serverId : String,
    val clientId : String,
    val mode : SessionMode,
    val token : String? = null,
    val displayName : String? = null,
    val primaryEndpoint : Artifact,
    val secondaryEndpoint : Artifact,
    val active : Boolean = false,
    val participants : List<Artifact>? = null,
    val fallbackEndpoint : Artifact? = null,
    val settings : PluginConfig? = null,
    val capabilities : Set<Capability>? = null,
    val readOnly: Boolean? = null,
    val description : String? = null,
    val properties : Map<String, String>? = null,
    val version: String? = null,
    val enabled: Boolean? = null,
)
