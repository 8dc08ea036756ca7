package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Data wrapper for connection information.
 * Only the title is required; subtitle and description default to null.
 */
@Serializable
public data class ConnectionInfo(
    val title: String,
    val subtitle: String? = null,
    val description: String? = null
) {
    public companion object
}
