/*
 * Serializable host with an optional label, exposed through the Aliased properties.
 */
package com.jetbrains.codeWithMe.linkage

import kotlinx.serialization.Serializable

/**
 * Because label defaults to null, input without a label still deserializes.
 */
@Serializable
data class ConnectionInfo2(override val host: String,
                           override val label: String? = null) : Aliased
