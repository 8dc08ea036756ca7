/*
 * Describes one session connection as serializable data, encoding both URIs through the aliased
 * URI serializer.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing when decoding; the other five are required.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val description: String? = null,
    @Serializable(with = UriSerializer::class)
    val serverUri: URI,
    @Serializable(with = UriSerializer::class)
    val joinUri: URI,
    val credentials: Credentials? = null,
    val capabilities: Set<Capability>,
    val token: String? = null,
    val entries: List<Participant>,
    val port: Int? = null,
    val options: FeatureFlags? = null,
)
