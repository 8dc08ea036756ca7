/*
 * Holds a named connection's optional host, port, token, path and scheme as a serializable value.
 */
package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.Serializable

/**
 * Only name is required; decoded input may omit any field that defaults to null.
 */
@Serializable
data class ConnectionParams(
    val name: String,
    val host: String? = null,
    val port: String? = null,
    val token: String? = null,
    val path: String? = null,
    val scheme: String? = null,
)
