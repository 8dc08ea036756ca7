package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * @property clientPeer2PeerQuicEndpoint The client's Quic device id. This should be suitable for passing to [com.jetbrains.cwm.AgentConnectionConfiguration.Peer2PeerQuic] and establishing a network connection.
 * @property clientDirectTcpEndpoints The client's uncensored IP addresses. This should be suitable for passing to [com.jetbrains.cwm.AgentConnectionConfiguration.Tcp].
 * @property clientUserMoniker The client's name.
 */
@Serializable
data class ClientJoinedEvent(
  val clientPeer2PeerQuicEndpoint: HideableString? = null,
  val clientDirectTcpEndpoints: List<HideableString>? = null,
  val clientUserMoniker: HideableString? = null,
)
