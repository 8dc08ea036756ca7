/*
 * Holds one session's description as a serializable record: required name, title, kind, owner and
 * host references, plus optional fields that default to null or false.
 */
package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * When decoding, name, title, kind, ownerRef and hostRef are required; the other fields have
 * defaults and may be absent.
 */
@Serializable
data class SessionDescriptor(
    val name: String,
    val title: String,
    val kind: ConnectionKind,
    val description: String? = null,
    val url: String? = null,
    val ownerRef: FeatureFlags,
    val hostRef: FeatureFlags,
    val isPublic: Boolean = false,
    val members: List<FeatureFlags>? = null,
    val parent: FeatureFlags? = null,
    val settings: Settings? = null,
    val tags: Set<Capability>? = null,
    val enabled: Boolean? = null,
    val token: String? = null,
    val properties: Map<String, String>? = null,
    val version: String? = null,
    val active: Boolean? = null
) {
    /**
     * The empty companion allows extension functions on SessionDescriptor.Companion, and the
     * serialization plugin adds serializer() here.
     */
    companion object
}
