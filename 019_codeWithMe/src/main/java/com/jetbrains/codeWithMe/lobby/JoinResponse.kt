package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature

import kotlinx.serialization.Serializable

@Serializable
data class JoinResponse(
  val sessionId: String,

  /**
   * Build number of the host IDE.
   */
  val hostBuildNumber: String,

  /**
   * The name of the project of the host IDE.
   */
  val hostProjectName: HideableString? = null,

  /**
   * The moniker of the user of the host IDE.
   */
  val hostUserMoniker: HideableString? = null,

  val compatibleClientUrl: String,

  @Deprecated(
    "Do not use, only compatibleClientUrl defines a unique ID for client",
    level = DeprecationLevel.ERROR
  )
  val compatibleClientName: String,

  val compatibleJreUrl: String?,

  @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val compatibleJreName: String?,

  val wsRelay: WsRelayClientConnectionData? = null,

  val hostDirectTcpEndpoints: List<HideableString>,

  val hostPeer2PeerQuicEndpoint: HideableString? = null,

  val hostTurnAllocationInfo: TurnAllocationInfo? = null,

  val hostFeaturesToEnable: Set<CodeWithMeFeature>,

  val jitsiRoomUrl: String? = null,

  val downloadPgpPublicKeyUrl: String? = null,

  val sessionGuestToken: HideableString? = null,
)
