/*
 * Serializable pair of a required string and an optional string, overriding KeyValue's first and
 * second.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class TextPair(override val first: String, override val second: String? = null): KeyValue {
  val firstValue get() = first
  val secondValue get() = second
}
