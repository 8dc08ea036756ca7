/*
 * Bundles an optional primary link, page list and secondary link for kotlinx serialization.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * All fields default to null, so decoding tolerates missing keys.
 */
@Serializable
data class PageSelection(
    val primary: ChainLink? = null,
    val pages: List<ChainLink>? = null,
    val secondary: ChainLink? = null
)
