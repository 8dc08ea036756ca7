/*
 * Serializable record pairing a key with optional primary and fallback links.
 */
package com.jetbrains.codeWithMe.linkage

import com.jetbrains.codeWithMe.lobby.HideableString as PeerInfo

import kotlinx.serialization.Serializable

/**
 * Links default to null, so serialized input may omit either of them.
 */
@Serializable
data class ConnectionInfo(
  val key: String,
  val primaryLink: PeerInfo? = null,
  val fallbackLink: PeerInfo? = null,
)
