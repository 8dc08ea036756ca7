package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * The platform a host runs on, as the host reports it to the lobby; written as its name.
 */
@Serializable
@JvmInline
value class CodeWithMePlatform(val name: String)
