/*
 * Serializable record of a required name and an optional tag, implementing Labeled.
 */
package com.jetbrains.codeWithMe.certificates

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing tag falls back to its null default.
 */
@Serializable
data class Descriptor(
  override val name: String,
  override val tag: String? = null,
) : Labeled<String?>
