package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * The kind of a server endpoint or of a process a session starts, which decides how the rest of
 * its parameters are read; written as its name.
 */
@Serializable
@JvmInline
value class EndpointKind(val name: String)
