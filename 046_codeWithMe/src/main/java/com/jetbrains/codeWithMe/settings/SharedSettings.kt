/*
 * Holds a serializable, immutable bundle of entries, a label, credentials and two optional texts.
 */
package com.jetbrains.codeWithMe.settings

import com.jetbrains.codeWithMe.session.Capability as Participant
import kotlinx.serialization.Serializable

/**
 * Entries form a Set, so duplicates collapse; subtitle and note default to null when absent.
 */
@Serializable
data class SharedSettings(
  val entries: Set<Participant>,
  val label: String,
  val items: List<Credentials>,
  val subtitle: String? = null,
  val note: String? = null,
)
