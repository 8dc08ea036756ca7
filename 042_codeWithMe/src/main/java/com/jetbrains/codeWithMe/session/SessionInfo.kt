/*
 * Serializable record of a session's id and endpoint; display name, tags and note default to null
 * when omitted.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
  val sessionId: String,
  val endpoint: Endpoint,
  val displayName: String? = null,
  val tags: List<String>? = null,
  val note: String? = null,
) {
  companion object
}
