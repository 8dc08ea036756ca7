/*
 * Holds the values needed to open a connection as one serializable record, with both URIs
 * converted through UriSerializer.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import kotlinx.serialization.Serializable
import java.net.URI

/**
 * Decoding requires name, serverUri, relayUri, participants and permissions; any other field
 * defaults to null when absent.
 */
@Serializable
data class ConnectionParams(
	val name: String,
	val token: String? = null,
	@Serializable(with = UriSerializer::class) val serverUri: URI,
	@Serializable(with = UriSerializer::class) val relayUri: URI,
	val proxy: Route? = null,
	val participants: Set<Capability>,
	val label: String? = null,
	val permissions: List<SessionDescriptor>,
	val timeout: Int? = null,
	val config: ArtifactInfo? = null
) {
	/**
	 * The serialization plugin adds serializer() here, and extensions can attach to it.
	 */
	companion object
}
