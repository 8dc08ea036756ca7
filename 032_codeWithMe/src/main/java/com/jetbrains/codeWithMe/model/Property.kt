package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Serializable entry with a required key and three optional text values.
 */
@Serializable
data class Property(
    val key: String,
    val value: String? = null,
    val label: String? = null,
    val extra: String? = null
)
