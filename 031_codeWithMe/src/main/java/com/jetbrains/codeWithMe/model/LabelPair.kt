/*
 * Serializable name and optional label pair implementing Labeled.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Input lacking label decodes with label set to null.
 */
@Serializable
data class LabelPair(override val name: String, override val label: String? = null) : Labeled
