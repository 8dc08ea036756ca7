/*
 * Holds a serializable session description: a name, a connection kind, and an optional token,
 * argument list and working directory.
 */
package com.jetbrains.codeWithMe.settings

import com.jetbrains.codeWithMe.config.ConnectionKind as ProcessType
import kotlinx.serialization.Serializable

/**
 * Optional fields default to null, so serialized input may leave them out.
 */
@Serializable
data class SessionSpec(
    val name: String,

    val kind: ProcessType,

    val token: String? = null,

    val args: List<String>? = null,

    val cwd: String? = null,
)
