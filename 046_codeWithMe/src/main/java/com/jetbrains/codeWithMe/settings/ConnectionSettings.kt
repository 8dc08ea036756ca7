/*
 * Holds one connection target as a serializable value, with both endpoint URIs written through the
 * URI-as-string serializer.
 */
package com.jetbrains.codeWithMe.settings

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import com.jetbrains.codeWithMe.session.Capability as Participant
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input, but name, endpoint, fallbackEndpoint,
 * capabilities and hosts must be present.
 */
@Serializable
data class ConnectionSettings(
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class)
    val endpoint: URI,
    @Serializable(with = UriSerializer::class)
    val fallbackEndpoint: URI,
    val proxy: RemoteEndpoints? = null,
    val capabilities: Set<Participant>,
    val token: String? = null,
    val hosts: List<Credentials>,
    val port: Int? = null
) {
    /**
     * The serialization plugin attaches serializer() to this companion.
     */
    companion object
}
