/*
 * Describes a named, serializable entity of a given ConnectionKind with optional ArtifactInfo
 * links to parent, child, children and owner.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.config.ArtifactInfo as ConnectionOptions
import com.jetbrains.codeWithMe.config.ConnectionKind as ProtocolType
import kotlinx.serialization.Serializable

/**
 * Only name and type are required; every link defaults to null.
 */
@Serializable
data class EntityDescriptor(
    val name: String,
    val type: ProtocolType,
    val parent: ConnectionOptions? = null,
    val child: ConnectionOptions? = null,
    val children: List<ConnectionOptions>? = null,
    val owner: ConnectionOptions? = null
)
