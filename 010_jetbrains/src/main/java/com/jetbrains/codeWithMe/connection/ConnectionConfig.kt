/*
 * Holds one connection's settings as a serializable data class, with both URIs encoded through the
 * imported UriSerializer.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be absent and become null, while permissions and
 * participants have no default and must be present.
 */
@Serializable
data class ConnectionConfig(
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class)
    val serverUri: URI,
    @Serializable(with = UriSerializer::class)
    val relayUri: URI,
    val auth: AuthData? = null,
    val permissions: Set<Permission>,
    val token: String? = null,
    val participants: List<Participant>,
    val port: Int? = null,
    val options: ArtifactRef? = null
) {
    /**
     * An empty companion lets extension functions be declared on ConnectionConfig itself.
     */
    companion object
}
