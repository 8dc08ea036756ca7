/*
 * Serializable session record in which only token can change after construction.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo3(val role: Role, val timestamp: Long, val clientName: String, var token: String) {
  /**
   * The kotlinx.serialization plugin adds serializer() to this companion.
   */
  companion object
}
