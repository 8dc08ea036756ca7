package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
    val name: String,
    val id: String,
    val kind: ConnectionKind,
    val title: String? = null,
    val subtitle: String? = null,
    val source: Archive,
    val target: Archive,
    val enabled: Boolean = false,
    val entries: List<Archive>? = null,
    val fallback: Archive? = null,
    val options: RemoteSettings? = null,
    val tags: Set<ArtifactInfo>? = null,
    val verified: Boolean? = null,
    val comment: String? = null,
    val properties: Map<String, String>? = null,
    val origin: String? = null,
    val trusted: Boolean? = null,
)
