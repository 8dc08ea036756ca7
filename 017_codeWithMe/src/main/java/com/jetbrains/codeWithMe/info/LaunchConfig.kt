/*
 * Defines a kotlinx-serialization data class that describes what to launch: product name and
 * version, client and runtime identifiers, a token, URLs and a component set. The URL fields are
 * HideableString values imported under another name.
 */
package com.jetbrains.codeWithMe.info

import com.jetbrains.codeWithMe.lobby.HideableString as ConnectionOptions
import com.jetbrains.codeWithMe.lobby.WsRelayClientConnectionData as Platform
import com.jetbrains.codeWithMe.lobby.TurnAllocationInfo as JreInfo
import com.jetbrains.codeWithMe.session.Capability as Tag

import kotlinx.serialization.Serializable

/**
 * Fields with a default may be missing when decoding. Fields without one must be present or
 * decoding fails, even the nullable token and hostName. Error-level deprecation stops Kotlin code
 * from referencing jreId and hostName, but it does not stop them from being serialized.
 */
@Serializable
data class LaunchConfig(
        val productName: String,
        val productVersion: String,
        val clientUrl: ConnectionOptions? = null,
        val jreUrl: ConnectionOptions? = null,
        val clientId: String,
        @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleClientUrl defines a unique ID for client")
        val jreId: String,
        val token: String?,
        @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleJreUrl defines a unique ID for jre")
        val hostName: String?,
        val platform: Platform? = null,
        val urls: List<ConnectionOptions>,
        val fallbackUrl: ConnectionOptions? = null,
        val jreInfo: JreInfo? = null,
        val components: Set<Tag>,
        val description: String? = null,
        val notes: String? = null,
        val signature: ConnectionOptions? = null)
