/*
 * Serializable key-value pair implementing KeyValue, whose value may be null.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * A missing value field decodes to the null default.
 */
@Serializable()
data class KeyValuePair(override val key: String, override val value: String? = null) : KeyValue
