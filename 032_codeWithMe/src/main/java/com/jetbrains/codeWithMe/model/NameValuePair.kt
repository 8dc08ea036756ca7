package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Name with an optional value.
 *
 * [displayName] and [nullableValue] return the same values as [name] and [value].
 */
@Serializable
data class NameValuePair(override val name: String, override val value: String? = null) : KeyValueHolder {
    val displayName get() = name

    val nullableValue get() = value
}
