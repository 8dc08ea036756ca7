/*
 * Serializable connection settings: capability tags, a name, participant entries, and an optional
 * host URL and password.
 */
package com.jetbrains.codeWithMe.certificates

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionSettings(
  val tags: Set<Capability>,
  val name: String,
  val entries: List<ParticipantInfo>,
  val hostUrl: String? = null,
  val password: String? = null,
) {
  /**
   * Empty companion object, which extension functions can still be declared on.
   */
  companion object
}
