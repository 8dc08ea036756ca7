/*
 * Serializable record of a host: a required name plus optional descriptive text and url.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * When decoding, only name must be present; missing fields default to null.
 */
@Serializable
data class HostInfo(
  val name: String,
  val title: String? = null,
  val summary: String? = null,
  val url: String? = null,
)
