/*
 * Holds a status entry as an immutable record that kotlinx.serialization can encode and decode.
 * Five properties are required; the rest default to null, or false for readOnly, so decoded input
 * may leave them out.
 */
package com.jetbrains.codeWithMe.info

import com.jetbrains.codeWithMe.lobby.HideableString as ConnectionOptions
import com.jetbrains.codeWithMe.session.Capability as StatusKind
import com.jetbrains.codeWithMe.lobby.TurnAllocationInfo as JreInfo
import com.jetbrains.codeWithMe.session.Capability as Tag

import kotlinx.serialization.Serializable

/**
 * The kind and tags properties share one imported type under two aliases, as do host, guest, roles
 * and owner.
 */
@Serializable
data class StatusType(
    val id: String,
    val name: String,
    val kind: StatusKind,
    val description: String? = null,
    val alias: String? = null,
    val host: ConnectionOptions,
    val guest: ConnectionOptions,
    val readOnly: Boolean = false,
    val roles: List<ConnectionOptions>? = null,
    val owner: ConnectionOptions? = null,
    val payload: JreInfo? = null,
    val tags: Set<Tag>? = null,
    val active: kotlin.Boolean? = null,
    val token: String? = null,
    val properties: Map<String, String>? = null,
    val url: String? = null,
    val enabled: kotlin.Boolean? = null,
)
