/*
 * Holds a client's name, version, URLs, feature tags, optional modules and suffix as a
 * kotlinx-serializable record.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * modules and suffix have null defaults, so decoding succeeds when input omits them.
 */
@Serializable
data class ClientConfig(
    val clientName: String,
    val clientVersion: String,
    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientUrl: String,
    val compatibleClientUrl: String?,
    val compatibleJreUrl: String?,
    val features: Set<Tag>,
    val modules: List<Module>? = null,
    val suffix: String? = null,
    )
