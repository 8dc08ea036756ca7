/*
 * Serializable record of a session's host name, peer endpoints, feature set, and optional token
 * and label.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability as Feature

import kotlinx.serialization.Serializable

/**
 * Token and label default to null, so decoded input may omit them.
 */
@Serializable
public data class SessionInfo(
    val features: Set<Feature>,
    val hostName: String,
    val endpoints: List<PeerDescriptor>,
    val token: String? = null,
    val label: String? = null,
)
