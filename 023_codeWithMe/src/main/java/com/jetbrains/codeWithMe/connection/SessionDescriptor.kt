package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable
data class SessionDescriptor(
    val name: String,
    val primary: Endpoint? = null,
    val secondary: Endpoint? = null
)
