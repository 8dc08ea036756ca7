/*
 * Serializable name and optional alias that implements Identity; with kotlinx.serialization, a
 * missing alias decodes as null.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo3(
    override val name: String,
    override val alias: String? = null
) : Identity
