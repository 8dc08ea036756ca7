/*
 * Serializable peer record whose name and alias satisfy Aliased.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.linkage.Aliased
import kotlinx.serialization.Serializable

/**
 * Encoded input may omit alias, which then decodes as null.
 */
@Serializable
data class PeerInfo(
    override val name: String,
    override val alias: String? = null
) : Aliased
