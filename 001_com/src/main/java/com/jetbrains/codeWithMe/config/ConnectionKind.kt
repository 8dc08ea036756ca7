package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * The kind of a connection that connection descriptors name, which decides how the rest of their
 * parameters are read; written as its name.
 */
@Serializable
@JvmInline
value class ConnectionKind(val name: String)
