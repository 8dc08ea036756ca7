/*
 * Carries the reply to a session-creation request as a kotlinx.serialization data class decoded by
 * its generated serializer.
 */
package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Decoding fails unless sessionId, both URIs, hostFeaturesToEnable and stunTurnServers appear;
 * every other field is nullable and defaults to null, and the URIs are converted by
 * UriAsStringSerializer.
 */
@Serializable
data class CreateSessionResponse(
  val sessionId: String,
  val sessionUpdateToken: String? = null,
  @Serializable(with = UriAsStringSerializer::class)
  val joinUrl: URI,
  @Serializable(with = UriAsStringSerializer::class)
  val listenForClientConnectionEndpoint: URI,
  val wsRelay: WsRelayHostConnectionData? = null,
  val hostFeaturesToEnable: Set<CodeWithMeFeature>,
  val jitsiRoomUrl: String? = null,
  val stunTurnServers: List<StunTurnServer>,
  val nextHeartbeatIntervalMs: Int? = null,
  val sessionOwnerToken: HideableString? = null,
)
