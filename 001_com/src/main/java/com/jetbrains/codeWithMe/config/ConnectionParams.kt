/*
 * Holds the settings for one connection as an immutable, serializable value: identity, address and
 * kind, two required endpoints, and optional credentials, endpoint lists, client config, allowed
 * items, headers and flags.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as Endpoint
import com.jetbrains.codeWithMe.config.RemoteSettings as ClientConfig
import com.jetbrains.codeWithMe.session.Capability as ItemRef

import kotlinx.serialization.Serializable

/**
 * When decoding, only properties with defaults may be absent from the input; a missing name,
 * address, kind, primary or secondary fails.
 */
@Serializable
data class ConnectionParams(
    val name: String,
    val address: String,
    val kind: ConnectionKind,
    val token: String? = null,
    val secret: String? = null,
    val primary: Endpoint,
    val secondary: Endpoint,
    val secure: Boolean = false,
    val urls: List<Endpoint>? = null,
    val fallback: Endpoint? = null,
    val config: ClientConfig? = null,
    val allowedItems: Set<ItemRef>? = null,
    val enabled: Boolean? = null,
    val description: String? = null,
    val headers: Map<String, String>? = null,
    val label: String? = null,
    val active: Boolean? = null
)
