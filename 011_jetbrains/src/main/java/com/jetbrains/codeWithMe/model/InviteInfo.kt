/*
 * Holds one invitee's contact details as a serializable value in which only the name is required.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, fields with null defaults may be missing when decoding and then
 * stay null.
 */
@Serializable
data class InviteInfo(
  val name: String,
  val email: String? = null,
  val avatarUrl: String? = null,
  val phone: String? = null,
  val organization: String? = null,
  val locale: String? = null,
)
