/*
 * Holds connection settings in an immutable data class that kotlinx.serialization can encode and
 * decode.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Both URI fields use the imported string serializer; nullable fields default to null and may be
 * absent when decoding, but capabilities and members must be present.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val token: String? = null,
    @Serializable(with = UriSerializer::class)
    val joinUri: URI,
    @Serializable(with = UriSerializer::class)
    val relayUri: URI,
    val proxy: ProxyConfig? = null,
    val capabilities: Set<Capability>,
    val label: String? = null,
    val members: List<Participant>,
    val port: Int? = null,
    val tlsConfig: ArtifactInfo? = null,
)
