package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
    val name: String,
    val settings: SessionKey,
    val primary: Endpoint? = null,
    val children: List<Endpoint>? = null,
    val fallback: Endpoint? = null
) {
    companion object
}
