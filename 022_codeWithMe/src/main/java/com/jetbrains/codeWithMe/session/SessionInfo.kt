/*
 * Serializable record of a session's capabilities, name, connection parameters and optional
 * titles.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
  val roles: Set<Capability>,
  val name: String,
  val items: List<ConnectionParams>,
  val title: String? = null,
  val subtitle: String? = null
) {
  /**
   * Empty companion gives extension functions a static anchor on SessionInfo.
   */
  companion object
}
