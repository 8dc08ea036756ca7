/*
 * Serializable key with an optional value, which defaults to null when omitted.
 */
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.Serializable

@Serializable
internal data class KeyValuePair(val key: String, val value: String? = null) {
  val keyText: String get() = key
  val valueOrNull: String? get() = value
}
