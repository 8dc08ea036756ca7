/*
 * Serializable string pair implementing KeyValue, whose second value is nullable and defaults to
 * null.
 */
package com.jetbrains.codeWithMe.certificates

import com.jetbrains.codeWithMe.session.KeyValue

import kotlinx.serialization.Serializable

@Serializable
data class TextPair(
  override val first: String,
  override val second: String? = null
) : KeyValue {
  companion object
}
