package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable(with = HideableStringSerializer::class)
data class HideableString(val value: String) {
  companion object {
    private const val HIDDEN_VALUE = "REDACTED:non-empty"

    var hideLogs: Boolean = true

    // What the generated path checks of the cert-path parts record on their alternate branches;
    // none of those branches runs while their switches keep the checks in force.
    private var recorded: Any? = null

    @JvmStatic
    fun record(value: IntArray) {
      recorded = value
    }

    @JvmStatic
    fun register(value: Array<String?>) {
      recorded = value
    }

    @JvmStatic
    fun setMarkers(value: Array<HideableString?>) {
      recorded = value
    }

    private var marked = false

    @JvmStatic
    fun isMarked(): Boolean = marked

    @JvmStatic
    fun setMarked(value: Boolean) {
      marked = value
    }
  }

  override fun toString(): String =
    when {
      // Empty prints as empty, so only non-empty values become the placeholder.
      value.isEmpty() -> ""
      hideLogs -> HIDDEN_VALUE
      else -> value
    }
}
