package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class NamedValue(
  override val name: String,
  override val value: String? = null,
) : Labeled
