/*
 * Serializable string key paired with an optional string value.
 */
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.Serializable

/**
 * An omitted value defaults to null.
 */
@Serializable
data class StringPair(
  override val first: String,
  override val second: String? = null,
) : KeyValueHolder<String, String?>
