/*
 * Declares a serializable data record for one connection: its name, description and transport, an
 * optional token and alias, source and target entries, and optional participant, tag and attribute
 * data.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as ConfigFlags
import com.jetbrains.codeWithMe.config.ConnectionKind as Transport
import com.jetbrains.codeWithMe.config.RemoteSettings as Participant

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates the serializer for this class. Fields with defaults may be left
 * out of the input, but name, description, transport, source and target must be present. Because
 * of the import aliases, source, target, participants and owner hold ArtifactInfo values.
 */
@Serializable
data class ConnectionSettings(
    val name: String,
    val description: String,
    val transport: Transport,
    val token: String? = null,
    val alias: String? = null,
    val source: ConfigFlags,
    val target: ConfigFlags,
    val enabled: Boolean = false,
    val participants: List<ConfigFlags>? = null,
    val owner: ConfigFlags? = null,
    val recipient: Participant? = null,
    val tags: Set<Capability>? = null,
    val verified: Boolean? = null,
    val label: String? = null,
    val attributes: Map<String, String>? = null,
    val note: String? = null,
    val active: Boolean? = null
)
