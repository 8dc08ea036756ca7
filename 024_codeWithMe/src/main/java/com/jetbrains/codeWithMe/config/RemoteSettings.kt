package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Settings that the remote side hands along with a client distribution or a connection, as
 * name/value pairs.
 */
@Serializable
data class RemoteSettings(
  val values: Map<String, String> = emptyMap(),
)
