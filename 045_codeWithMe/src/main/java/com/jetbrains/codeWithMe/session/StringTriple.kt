/*
 * Serializable record of a required name with optional alias and note.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Alias and note default to null, so input may omit them.
 */
@Serializable
data class StringTriple(val name: String, val alias: String? = null, val note: String? = null)
