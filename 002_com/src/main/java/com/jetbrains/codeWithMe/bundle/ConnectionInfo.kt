/*
 * Holds the details of one connection as an immutable kotlinx-serializable value: a title, host
 * and relay URIs, a capability set and a participant list, plus an optional subtitle, auth, token,
 * timeout and settings.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as Plugin
import com.jetbrains.codeWithMe.config.ArtifactInfo as ConnectionConfig
import com.jetbrains.codeWithMe.session.Capability as Module
import com.jetbrains.codeWithMe.settings.Credentials as Proxy

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Both URI fields name a custom serializer because kotlinx.serialization has no built-in one for
 * java.net.URI. Fields defaulting to null may be absent when decoding, while the others are
 * required.
 */
@Suppress("SpellCheckingInspection")
@Serializable
data class ConnectionInfo(

    val title: String,

    val subtitle: String? = null,

    @Serializable(with = UriSerializer::class)
    val hostUri: URI,

    @Serializable(with = UriSerializer::class)
    val relayUri: URI,

    val auth: Proxy? = null,

    val capabilities: Set<Module>,

    val token: String? = null,

    val participants: List<Plugin>,

    val timeout: Int? = null,

    val settings: ConnectionConfig? = null,
)
