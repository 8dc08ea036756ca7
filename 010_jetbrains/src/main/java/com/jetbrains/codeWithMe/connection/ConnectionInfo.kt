/*
 * Carries a connection's required key plus optional label, hint, url, token and origin as one
 * serializable value.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * The null defaults let a decoded input omit every field except key.
 */
@Serializable
public data class ConnectionInfo(public val key: String, public val label: String? = null, public val hint: String? = null, public val url: String? = null, public val token: String? = null, public val origin: String? = null)
