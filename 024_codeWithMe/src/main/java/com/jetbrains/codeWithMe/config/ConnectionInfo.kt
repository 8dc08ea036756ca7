/*
 * Holds one connection as a serializable record: a kind, source and target artifacts, and optional
 * extras such as capability tags, settings and string properties.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * When decoding, name, id, kind, source and target are required; omitted fields take their
 * defaults, so enabled becomes false and the rest null.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val id: String,
    val kind: ConnectionKind,
    val title: String? = null,
    val subtitle: String? = null,
    val source: ArtifactInfo,
    val target: ArtifactInfo,
    val enabled: Boolean = false,
    val entries: List<ArtifactInfo>? = null,
    val fallback: ArtifactInfo? = null,
    val options: RemoteSettings? = null,
    val tags: Set<Capability>? = null,
    val verified: Boolean? = null,
    val comment: String? = null,
    val properties: Map<String, String>? = null,
    val origin: String? = null,
    val trusted: Boolean? = null,
)
