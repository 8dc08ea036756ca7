/*
 * Kotlinx-serializable value holding a named session's component specs and route entries.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Description and tag default to null, so decoded input may omit them.
 */
@Serializable
data class SessionInfo(
    val capabilities: Set<ComponentSpec>,
    val name: String,
    val entries: List<RouteEntry>,
    val description: String? = null,
    val tag: String? = null,
)
