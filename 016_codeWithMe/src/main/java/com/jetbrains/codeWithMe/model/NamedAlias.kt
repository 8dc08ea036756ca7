package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.linkage.Aliased
import kotlinx.serialization.Serializable

/**
 * Entity contains a name and an optional alias.
 */
@Serializable
data class NamedAlias(
    override val name: String,
    override val alias: String? = null
): Aliased
