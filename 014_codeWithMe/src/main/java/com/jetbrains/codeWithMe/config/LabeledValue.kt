/*
 * Pairs a serializable string value with an optional label that defaults to null.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

@Serializable
data class LabeledValue(override val value: String, override val label: String? = null): LabelHolder {
  /**
   * An empty companion object lets extension functions attach to the companion.
   */
  companion object
}
