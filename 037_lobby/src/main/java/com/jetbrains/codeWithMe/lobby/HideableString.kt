package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable(with = HideableStringSerializer::class)
data class HideableString(val value: String) {
  companion object {
    private const val HIDDEN_VALUE = "REDACTED:non-empty"

    var hideLogs: Boolean = true
  }

  override fun toString(): String =
    when {
      // Empty prints as empty, so only non-empty values become the placeholder.
      value.isEmpty() -> ""
      hideLogs -> HIDDEN_VALUE
      else -> value
    }
}
