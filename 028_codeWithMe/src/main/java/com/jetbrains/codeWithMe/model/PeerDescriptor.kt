/*
 * Holds a peer's name plus optional origin and target endpoints in a kotlinx-serializable record.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString as Endpoint

import kotlinx.serialization.Serializable

/**
 * Omitting origin or target leaves them null, so only the name is required.
 */
@Serializable
data class PeerDescriptor(
    val name: String,
    val origin: Endpoint? = null,
    val target: Endpoint? = null)
