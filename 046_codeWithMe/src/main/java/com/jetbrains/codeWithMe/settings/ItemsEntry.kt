/*
 * Serializable value pairing optional text, a string list and a note.
 */
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.Serializable

/**
 * Each field defaults to null, so absent keys still decode.
 */
@Serializable
data class ItemsEntry(
  val text: String? = null,
  val items: List<String>? = null,
  val note: String? = null,
)
