/*
 * Describes one connection as an immutable kotlinx-serializable record, pairing required
 * endpoints, capabilities and members with optional settings that default to null and may be
 * omitted when decoding.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Both URI fields use the imported string serializer because kotlinx.serialization has no built-in
 * serializer for java.net.URI.
 */
@Serializable
data class ConnectionInfo (
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class) val serverUri: URI,
    @Serializable(with = UriSerializer::class) val clientUri: URI,
    val proxy: ProxyConfig?= null,
    val capabilities: Set<Capability>,
    val token: String? = null,
    val members: List<Member>,
    val port: Int? = null,
    val options: ConnectionOptions?=null,
)
