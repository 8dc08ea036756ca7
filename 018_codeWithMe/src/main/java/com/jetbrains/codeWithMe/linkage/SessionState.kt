/*
 * Serializable session snapshot holding a set of Capability values, an id, connection entries, and
 * an optional title and note.
 */
package com.jetbrains.codeWithMe.linkage

import com.jetbrains.codeWithMe.linkage.ConnectionInfo
import com.jetbrains.codeWithMe.session.Capability as Flag
import kotlinx.serialization.Serializable

/**
 * When title or note is missing from decoded input, it defaults to null.
 */
@Serializable
public data class SessionState(
  val participants: Set<Flag>,
  val id: String,
  val members: List<ConnectionInfo>,
  val title: String? = null,
  val note: String? = null,
) {
  public companion object
}
