/*
 * Defines a serializable connection record; the file-level UseSerializers makes every Endpoint
 * value, including elements of the children list, use UriSerializer.
 */
@file:UseSerializers(UriSerializer::class)

package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.config.ConnectionKind as SessionKey
import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer
import java.net.URI as Endpoint
import kotlinx.serialization.UseSerializers
import kotlinx.serialization.Serializable

/**
 * Only name and settings must appear when decoding; the three endpoint fields default to null if
 * absent.
 */
@Serializable
data class ConnectionInfo(
    val name: String,
    val settings: SessionKey,
    val primary: Endpoint? = null,
    val children: List<Endpoint>? = null,
    val fallback: Endpoint? = null
) {
    companion object
}
