/*
 * Serializable login record whose password and token both default to null when omitted.
 */
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(val login: String, val password: String? = null, val token: String? = null) {
  companion object
}
