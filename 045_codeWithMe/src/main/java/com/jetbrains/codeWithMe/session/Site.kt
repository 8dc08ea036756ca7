/*
 * Holds an optional label, item list and location, each null by default.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Fields missing from serialized input decode to null via their defaults.
 */
@Serializable
data class Site(
  val label: String? = null,
  val items: List<String>? = null,
  val location: String? = null,
)
