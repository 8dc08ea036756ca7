/*
 * Serializable value holding an optional title, tags and description, each defaulting to null.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class PathsDescriptor(
  val title: String? = null,
  val tags : List<String>? = null,
  val description : String? = null
)
