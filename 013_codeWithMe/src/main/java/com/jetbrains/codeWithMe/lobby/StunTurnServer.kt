package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * A STUN/TURN server that the lobby offers for a session, with the credentials a TURN server asks for.
 */
@Serializable
data class StunTurnServer(
  val uri: String,
  val username: HideableString? = null,
  val password: HideableString? = null,
)
