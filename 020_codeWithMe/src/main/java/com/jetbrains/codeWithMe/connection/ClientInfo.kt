/*
 * Serializable KeyValue pairing a client name with an optional version.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * Input without version decodes with version null.
 */
@Serializable
data class ClientInfo(
    override val name: String,
    override val version: String? = null,
) : KeyValue
