/*
 * Carries a session's capabilities, title and site pairs as one serializable value.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Null defaults make description and alias optional when decoding.
 */
@Serializable
data class SessionInfo(
    val participants: Set<Capability>,
    val title: String,
    val items: List<SitePair>,
    val description: String? = null,
    val alias: String? = null
)
