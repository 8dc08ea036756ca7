/*
 * Data record pairing a required session id with optional user details and a token.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Fields missing from the input decode to their null defaults.
 */
@Serializable
data class SessionInfo(
    val id: String,
    val name: String? = null,
    val login: String? = null,
    val email: String? = null,
    val avatar: String? = null,
    val token: String? = null
)
