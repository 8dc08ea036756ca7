package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as Participant

import kotlinx.serialization.Serializable

/**
 * @property id: Session id.
 * @property serverUrl: Server url.
 * @property joinToken: Join token.
 * @property displayName: Display name.
 * @property description: Session description.
 * @property capabilities: Client capability.
 * @property participants: List of session participants.
 * @property password: Session password.
 * @property ownerName: The name of the session owner.
 */
@Serializable
data class SessionDescriptor(
  val id: String,
  val serverUrl: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client",
              level = DeprecationLevel.ERROR)
  val joinToken: String,
  val displayName: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre",
              level = DeprecationLevel.ERROR)
  val description: String?,
  val capabilities: Set<Capability>,
  val participants: List<Participant>? = null,
  val password: String? = null,
  val ownerName: String? = null,
)
