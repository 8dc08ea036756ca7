/*
 * Holds a string key with an optional string value, which defaults to null.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.session.KeyValue

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats value as optional, so a missing value decodes as null.
 */
@Serializable
data class StringPair(override val key: String, override val value: String? = null) : KeyValue
