package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.Serializable

@Serializable
data class SharedSettings(
  val entries: Set<Participant>,
  val label: String,
  val items: List<Credentials>,
  val subtitle: String? = null,
  val note: String? = null,
)
