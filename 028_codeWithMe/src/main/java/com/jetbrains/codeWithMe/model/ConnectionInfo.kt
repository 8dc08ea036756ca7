/*
 * Serializable record of a named connection with optional host, user and password.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Only name is required; omitted fields default to null.
 */
@Serializable
data class ConnectionInfo(val name: String, val host: String?=null, val user: String?=null, val password: String?=null)
