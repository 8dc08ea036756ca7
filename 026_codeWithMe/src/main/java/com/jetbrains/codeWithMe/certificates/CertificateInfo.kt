/*
 * Serializable record describing one certificate, with capability tags and optional participants
 * and token.
 */
package com.jetbrains.codeWithMe.certificates

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Because participants and token default to null, decoding accepts input that omits them.
 */
@Serializable
data class CertificateInfo(
    val name: String,
    val path: String,
    val kind: String,
    val location: String,
    val owner: String,
    val tags: Set<Capability>,
    val participants: List<ParticipantInfo>? = null,
    val token: String? = null,
)
