/*
 * Holds a serializable string key with an optional string value, implementing KeyValue.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Value defaults to null when omitted, including during deserialization.
 */
@Serializable
data class ValuePair(override val key: String, override val value: String? = null): KeyValue
