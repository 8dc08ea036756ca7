/*
 * Serializable holder of an optional primary Endpoint, an Endpoint list and a fallback.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString as Endpoint

import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any field is missing.
 */
@Serializable
data class Payload(val primary: Endpoint? = null, val items: List<Endpoint>? = null, val fallback: Endpoint? = null)
