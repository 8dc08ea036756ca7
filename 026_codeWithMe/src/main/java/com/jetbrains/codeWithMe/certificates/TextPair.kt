package com.jetbrains.codeWithMe.certificates

import kotlinx.serialization.Serializable

@Serializable
data class TextPair(
  override val first: String,
  override val second: String? = null
) : Labeled {
  companion object
}
