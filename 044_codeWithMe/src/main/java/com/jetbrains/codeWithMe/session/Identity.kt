/*
 * Immutable, serializable pairing of a token with an optional alias.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Alias has a default, so decoded input may omit it.
 */
@Serializable
data class Identity(val token: String, val alias: String? = null)
