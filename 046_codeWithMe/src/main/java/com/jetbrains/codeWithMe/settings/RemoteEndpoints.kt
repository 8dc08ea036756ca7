/*
 * Holds a server URI, a client URI and a string header map, serialized with both URIs written as
 * strings.
 */
package com.jetbrains.codeWithMe.settings

import java.net.URI
import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer
import kotlinx.serialization.Serializable

/**
 * The custom serializer on each URI field is needed because kotlinx.serialization has no built-in
 * serializer for java.net.URI.
 */
@Serializable
data class RemoteEndpoints(
    @Serializable(UriAsStringSerializer::class) val serverUri: URI,
    @Serializable(UriAsStringSerializer::class) val clientUri: URI,
    val headers: Map<String, String>,
)
