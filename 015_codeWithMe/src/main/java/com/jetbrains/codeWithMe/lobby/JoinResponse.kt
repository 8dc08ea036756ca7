package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature

import kotlinx.serialization.Serializable

/** Response from a lobby containing the host details and session credentials. */
@Serializable
public data class JoinResponse(
    /** Session ID string. */
    val sessionId: String,
    /** Build number of the running host instance. */
    val hostBuildNumber: String,
    /** Project name being shared by the host instance. */
    val hostProjectName: HideableString? = null,
    /** User-friendly name of the host user. */
    @Suppress("unused")
    val hostUserMoniker: HideableString? = null,
    /** URL of the compatible client to download. */
    val compatibleClientUrl: String,
    /** Identifier of the compatible client. */
    @Suppress("unused")
    @Deprecated(
        message = "Do not use, only compatibleClientUrl defines a unique ID for client",
        level = DeprecationLevel.ERROR
    )
    val compatibleClientName: String,
    /** URL of the compatible JRE to download. */
    val compatibleJreUrl: String?,
    /** Identifier of the compatible JRE. */
    @Suppress("unused")
    @Deprecated(
        message = "Do not use, only compatibleJreUrl defines a unique ID for jre",
        level = DeprecationLevel.ERROR
    )
    val compatibleJreName: String?,
    /** Connection details for the web socket relay. */
    val wsRelay: WsRelayClientConnectionData? = null,
    /** Direct connection info */
    val hostDirectTcpEndpoints: List<HideableString>,
    /** Peer-to-peer connection info */
    val hostPeer2PeerQuicEndpoint: HideableString? = null,
    /** Turn allocation info */
    val hostTurnAllocationInfo: TurnAllocationInfo? = null,
    /** Features to enable on the host */
    val hostFeaturesToEnable: Set<CodeWithMeFeature>,
    /** URL used to join a Jitsi conference */
    val jitsiRoomUrl: String? = null,
    /**
     * URL to download host's PGP public key
     */
    val downloadPgpPublicKeyUrl: String? = null,
    /**
     * Session token for guests.
     */
    val sessionGuestToken: HideableString? = null,
)
