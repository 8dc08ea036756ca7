/*
 * Serializable record pairing a required name with an optional description and url.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * The null defaults make description and url optional when decoding.
 */
@Serializable
data class ConnectionInfo3(val name: String,
                           val description: String? = null,
                           val url: String? = null)
