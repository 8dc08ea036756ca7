/*
 * Holds a serializable value with an optional primary endpoint, an endpoint list and a fallback
 * endpoint.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding accept input that omits any field.
 */
@Serializable
data class ConnectionSettings(
    val primary: Endpoint? = null,
    val items: List<Endpoint>? = null,
    val fallback: Endpoint? = null
)
