package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.Serializable

@Serializable
data class CompositeState(
    val primary: Endpoint? = null,
    val items: List<Endpoint>? = null,
    val secondary: Endpoint? = null,
)
