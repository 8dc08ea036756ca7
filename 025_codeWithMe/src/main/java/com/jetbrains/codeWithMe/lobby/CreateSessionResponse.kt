package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionResponse(
  val sessionId: String,
  /**
   * Token corresponding to the sessionId.
   * Used to update the session.
   * May be missing.
   */
  val sessionUpdateToken: String? = null,
  /** URL that a client uses to join the session */
  @Serializable(with = UriAsStringSerializer::class)
  val joinUrl: URI,
  /** URL to get client connections from the lobby service */
  @Serializable(with = UriAsStringSerializer::class)
  val listenForClientConnectionEndpoint: URI,
  /** Connection information for the wsRelay */
  val wsRelay: WsRelayHostConnectionData? = null,
  val hostFeaturesToEnable: Set<CodeWithMeFeature>,
  val jitsiRoomUrl: String? = null,
  val stunTurnServers: List<StunTurnServer>,
  val nextHeartbeatIntervalMs: Int? = null,
  /** Token of the session owner */
  val sessionOwnerToken: HideableString? = null,
) {
  companion object
}
