package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Serializable product configuration.
 *
 * @property name product name
 * @property version product version
 * @property clientUrl client location; not a unique client ID
 * @property clientBuild client build, if known
 * @property jreBuild JRE build, if known; not a unique JRE ID
 * @property modules set of supported [Capability]s
 * @property files optional list of [SessionInfo]s
 * @property description optional description
 */
@Serializable
data class ProductConfig(
    val name: String,
    val version: String,
    @Deprecated(
        "Do not use, only compatibleClientUrl defines a unique ID for client",
        level = DeprecationLevel.ERROR
    )
    val clientUrl: String,
    val clientBuild: String?,
    @Deprecated(
        "Do not use, only compatibleJreUrl defines a unique ID for jre",
        level = DeprecationLevel.ERROR
    )
    val jreBuild: String?,
    val modules: Set<Capability>,
    val files: List<SessionInfo>? = null,
    val description: String? = null,
)
