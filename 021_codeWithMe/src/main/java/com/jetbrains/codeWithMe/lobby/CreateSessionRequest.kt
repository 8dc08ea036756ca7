package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature
import com.jetbrains.codeWithMe.session.Capability as CodeWithMePlatform

import kotlinx.serialization.Serializable

@Serializable
data class CreateSessionRequest(
  // build information
  val hostBuildNumber: String,
  val hostFingerprint: String,
  val hostPlatform: CodeWithMePlatform,
  // session id (optional)
  val sessionId: String? = null,
  // token for later updates of the session (optional)
  val sessionUpdateToken: String? = null,
  // Host data
  val hostProjectName: HideableString,
  val hostUserMoniker: HideableString,
  val hostUseRelay: Boolean = false,
  val hostDirectTcpEndpoints: List<HideableString>? = null,
  val hostPeer2PeerQuicEndpoint: HideableString? = null,
  // TURN allocation of the host
  val hostTurnAllocationInfo: TurnAllocationInfo? = null,
  // CWM related
  val enabledHostFeatures: Set<CodeWithMeFeature>? = null,
  val eventsLogging: Boolean? = null,
  val forceRegion: String? = null,
  val metadata: Map<String, String>? = null,
  val licenseKey: String? = null,
  val newUI: Boolean? = null,
)
