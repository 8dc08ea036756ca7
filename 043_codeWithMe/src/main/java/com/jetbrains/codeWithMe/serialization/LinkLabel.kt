package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.Serializable

@Serializable
data class LinkLabel(
  val label: String,
  val left: Address? = null,
  val right: Address? = null,
)
