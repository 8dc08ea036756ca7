package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString as CertificateChain

import kotlinx.serialization.Serializable

/**
 * Serializable record of a name with two optional [CertificateChain] entries.
 *
 * @param name The name this record belongs to.
 * @param primary The first chain, or null.
 * @param secondary The second chain, or null.
 */
@Serializable
data class PeerRecord(
    val name: String,
    val primary: CertificateChain? = null,
    val secondary: CertificateChain? = null
)
