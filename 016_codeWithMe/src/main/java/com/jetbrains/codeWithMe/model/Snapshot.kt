/*
 * Holds a serializable record of three optional CertificateChain values, each one, including every
 * element of items, encoded through ConnectionSettingsSerializer.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString as CertificateChain
import com.jetbrains.codeWithMe.lobby.HideableStringSerializer as ConnectionSettingsSerializer

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding input that lacks a field leaves that field null.
 */
@Serializable
data class Snapshot(
    @Serializable(with = ConnectionSettingsSerializer::class)
    val primary: CertificateChain? = null,
    val items: List<@Serializable(with = ConnectionSettingsSerializer::class) CertificateChain>? = null,
    @Serializable(with = ConnectionSettingsSerializer::class)
    val secondary: CertificateChain? = null
)
