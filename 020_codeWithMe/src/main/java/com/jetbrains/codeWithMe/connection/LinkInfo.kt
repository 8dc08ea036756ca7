/*
 * Serializable record of an optional label, tag list and note.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoding accepts input without these keys.
 */
@Serializable
data class LinkInfo(
	val label: String? = null,
	val tags: List<String>? = null,
	val note: String? = null
)
