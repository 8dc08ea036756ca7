/*
 * Immutable serializable record of a session's features, label, entries and optional alias and
 * note.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Omitted alias and note fields decode as null through their defaults.
 */
@Serializable
data class SessionDescriptor(
  val featureSet: Set<Feature>,
  val labelText: String,
  val entryList: List<StringTriple>,
  val aliasText: String? = null,
  val noteText: String? = null
)
