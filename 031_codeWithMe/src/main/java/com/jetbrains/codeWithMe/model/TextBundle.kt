/*
 * Holds a required text plus optional label, hint and note strings, each defaulting to null.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class TextBundle(
    val text: String,
    val label: String? = null,
    val hint: String? = null,
    val note: String? = null,
)
