/*
 * A name paired with two optional entries, serializable with kotlinx.serialization.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString as Entry

import kotlinx.serialization.Serializable

/**
 * Null defaults let either entry be absent when decoding.
 */
@Serializable
data class SitePair(val name: String, val first: Entry? = null, val second: Entry? = null)
