/*
 * Serializable name-alias pair implementing Aliased, where the alias defaults to null when it is
 * omitted.
 */
package com.jetbrains.codeWithMe.linkage

import kotlinx.serialization.Serializable

@Serializable
data class NamedAlias(override val name: String, override val alias: String? = null) : Aliased
