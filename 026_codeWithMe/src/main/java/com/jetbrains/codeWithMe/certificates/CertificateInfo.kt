package com.jetbrains.codeWithMe.certificates

import kotlinx.serialization.Serializable

@Serializable
data class CertificateInfo(
    val name: String,
    val path: String,
    val kind: String,
    val location: String,
    val owner: String,
    val tags: Set<Tag>,
    val participants: List<ParticipantInfo>? = null,
    val token: String? = null,
)
