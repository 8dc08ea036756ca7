/*
 * Holds a session name with optional primary and secondary artifact details.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.config.ArtifactInfo

import kotlinx.serialization.Serializable

/**
 * Artifacts missing from the input decode as null through their defaults.
 */
@Serializable
data class SessionDescriptor(
    val name: String,
    val primary: ArtifactInfo? = null,
    val secondary: ArtifactInfo? = null
)
