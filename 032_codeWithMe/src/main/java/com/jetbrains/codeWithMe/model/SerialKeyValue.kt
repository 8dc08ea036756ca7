/*
 * Serializable key-value pair satisfying KeyValueHolder; value may be null.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * A value missing from input decodes as null.
 */
@Serializable
data class SerialKeyValue(override val key: String,
                          override val value: String? = null) : KeyValueHolder
