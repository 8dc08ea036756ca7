/*
 * Serializable record describing a client, where title is required and every other field defaults
 * to null.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * When decoding, any absent optional field takes its null default instead of failing.
 */
@Serializable
data class ClientInfo(
  val title: String,
  val subtitle: String? = null,
  val url: String? = null,
  val iconUrl: String? = null,
  val description: String? = null,
  val tooltip: String? = null,
)
