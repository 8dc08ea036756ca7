package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Response body returned when a session is created.
 */
@Serializable
data class CreateSessionResponse(
  /**
   * ID of the created session.
   */
  val sessionId: String,

  /**
   * Session token to be used when updating status of the session.
   */
  val sessionUpdateToken: String? = null,

  /**
   * URL to join the session.
   */
  @Serializable(with = UriAsStringSerializer::class)
  val joinUrl: URI,

  /**
   * Endpoint guests can use to notify hosting server of their incoming connections.
   */
  @Serializable(with = UriAsStringSerializer::class)
  val listenForClientConnectionEndpoint: URI,

  /**
   * WebSocket relay connection data for the host connection.
   */
  val wsRelay: WsRelayHostConnectionData? = null,

  /**
   * Set of features hosting server has to enable.
   */
  val hostFeaturesToEnable: Set<CodeWithMeFeature>,

  /**
   * URL of jitsi room, if any.
   */
  val jitsiRoomUrl: String? = null,

  /**
   * STUN/TURN servers available for the session.
   */
  val stunTurnServers: List<StunTurnServer>,

  /**
   * Recommended interval between heartbeats for this session.
   */
  val nextHeartbeatIntervalMs: Int? = null,

  /**
   * Token of the session owner.
   */
  val sessionOwnerToken: HideableString? = null
)
