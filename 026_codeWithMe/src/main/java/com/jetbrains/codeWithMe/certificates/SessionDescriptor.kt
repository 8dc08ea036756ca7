package com.jetbrains.codeWithMe.certificates

import kotlinx.serialization.Serializable

@Serializable
data class SessionDescriptor(
  val name: String,
  val kind: SessionKind,
  val description: String? = null,
  val tags: List<String>? = null,
  val location: String? = null
)
