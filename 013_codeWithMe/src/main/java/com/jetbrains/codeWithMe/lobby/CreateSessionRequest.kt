/*
 * Describes, as a serializable value, what a host sends to create or update a lobby session:
 * build, fingerprint, platform, masked project and user names, connection endpoints and optional
 * settings.
 */
package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature
import com.jetbrains.codeWithMe.session.Capability as CodeWithMePlatform

import kotlinx.serialization.Serializable

/**
 * Both imported aliases name the same Capability type, so hostPlatform and enabledHostFeatures
 * share it. When decoding, properties with defaults may be absent; the five without defaults must
 * be present.
 */
@Serializable
data class CreateSessionRequest(
  val hostBuildNumber: String,
  val hostFingerprint: String,
  val hostPlatform: CodeWithMePlatform,
  val sessionId: String? = null,
  val sessionUpdateToken: String? = null,
  val hostProjectName: HideableString,
  val hostUserMoniker: HideableString,
  val hostUseRelay: Boolean = false,
  val hostDirectTcpEndpoints: List<HideableString>? = null,
  val hostPeer2PeerQuicEndpoint: HideableString? = null,
  val hostTurnAllocationInfo: TurnAllocationInfo? = null,
  val enabledHostFeatures: Set<CodeWithMeFeature>? = null,
  val eventsLogging: Boolean? = null,
  val forceRegion: String? = null,
  val metadata: Map<String, String>? = null,
  val licenseKey: String? = null,
  val newUI: Boolean? = null
)
