/*
 * Holds an optional primary and secondary URI and an optional URI list, serialized through
 * UriAsStringSerializer, which this annotation applies to every URI in the file.
 */
@file:UseSerializers(UriSerializer::class)

package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer
import java.net.URI as Endpoint
import kotlinx.serialization.UseSerializers

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so a missing key decodes as null instead of failing.
 */
@Serializable
data class CompositeState(
    val primary: Endpoint? = null,
    val items: List<Endpoint>? = null,
    val secondary: Endpoint? = null,
)
