/*
 * Defines a serializable connection record whose two URIs are written as strings through the
 * imported serializer.
 */
package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding, but input missing name, uri, relayUri,
 * capabilities or projects fails to decode.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class)
    val uri: URI,
    @Serializable(with = UriSerializer::class)
    val relayUri: URI,
    val proxy: ProxySettings? = null,
    val capabilities: Set<Capability>,
    val token: String? = null,
    val projects: List<ProjectDescriptor>,
    val port: Int? = null,
    val options: ConnectionOptions? = null
) {
    /**
     * This empty companion lets extension functions be declared on ConnectionInfo.Companion.
     */
    companion object
}
