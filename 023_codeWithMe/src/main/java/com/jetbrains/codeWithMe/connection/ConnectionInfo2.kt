/*
 * Serializable connection target: a required host plus optional user, token and path.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * When decoding, host must be present, while omitted optional fields fall back to null.
 */
@Serializable
data class ConnectionInfo2(val host: String,
                           val user: String? = null,
                           val token: String? = null,
                           val path: String? = null)
