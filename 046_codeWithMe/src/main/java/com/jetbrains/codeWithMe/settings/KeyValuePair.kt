package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.Serializable

@Serializable
internal data class KeyValuePair(override val key: String, override val value: String? = null): KeyValueHolder {
  val keyText: String get() = key
  val valueOrNull: String? get() = value
}
