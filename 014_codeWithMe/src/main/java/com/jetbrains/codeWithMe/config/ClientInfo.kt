/*
 * Serializable record of a client with a required label and three optional text fields.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Optional fields missing from the input decode as null.
 */
@Serializable
data class ClientInfo(
    val label: String,
    val nickname: String? = null,
    val description: String? = null,
    val note: String? = null,
) {
    companion object {}
}
