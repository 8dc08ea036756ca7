package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * Where a host connects to the WebSocket relay of its session, and the token it shows there.
 */
@Serializable
data class WsRelayHostConnectionData(val url: String, val token: HideableString)

/**
 * Where a guest connects to the WebSocket relay of a session, and the token it shows there.
 */
@Serializable
data class WsRelayClientConnectionData(val url: String, val token: HideableString)
