/*
 * Serializable record pairing a required name with an optional alias, implementing the LabelHolder
 * interface.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.linkage.Aliased as LabelHolder

import kotlinx.serialization.Serializable

/**
 * When decoding, a missing alias field falls back to its null default.
 */
@Serializable
data class SessionInfo2(
    override val name: String,
    override val alias: String? = null,
) : LabelHolder
