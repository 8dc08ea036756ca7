package com.jetbrains.codeWithMe.linkage

import kotlinx.serialization.Serializable

@Serializable
data class ConnectionInfo(
  val key: String,
  val primaryLink: PeerInfo? = null,
  val fallbackLink: PeerInfo? = null,
)
