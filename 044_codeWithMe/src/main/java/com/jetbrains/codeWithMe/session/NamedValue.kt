/*
 * Pairs a required name with an optional value that defaults to null, for kotlinx serialization.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class NamedValue(
  val name: String,
  val value: String? = null,
)
