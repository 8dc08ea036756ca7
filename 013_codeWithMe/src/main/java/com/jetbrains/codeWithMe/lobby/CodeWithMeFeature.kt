package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * A feature that the lobby asks a host to enable, or that a host reports as enabled; written as its name.
 */
@Serializable
@JvmInline
value class CodeWithMeFeature(val name: String)
