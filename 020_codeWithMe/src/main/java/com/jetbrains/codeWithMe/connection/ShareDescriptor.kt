/*
 * A kotlinx-serializable record of a User, a timestamp, a name and a path.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Only path is var, so it alone can be reassigned after construction.
 */
@Serializable
data class ShareDescriptor(
    val user: User,
    val timestamp: Long,
    val name: String,
    var path: String
)
