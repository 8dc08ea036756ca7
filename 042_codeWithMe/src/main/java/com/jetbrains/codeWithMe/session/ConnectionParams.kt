package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * An endpoint with an optional alias and description.
 */
@Serializable
public data class ConnectionParams(

    val endpoint: String,
    val alias: String? = null,
    val description: String? = null
)
