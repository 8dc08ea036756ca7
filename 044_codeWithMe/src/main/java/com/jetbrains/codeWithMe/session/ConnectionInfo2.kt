/*
 * Serializable record of one connection: its id and role, plus optional host name, tags and token.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * The null defaults let decoding succeed when hostName, tags or token are absent.
 */
@Serializable
data class ConnectionInfo2(val id: String, val role: ConnectionRole, val hostName: String? = null, val tags: List<String>? = null, val token: String? = null)
