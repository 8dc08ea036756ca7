/*
 * Serializable value record holding an owner, session id, user name and project path.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * The kotlinx.serialization plugin generates a serializer covering all four constructor
 * properties.
 */
@Serializable
data class SessionDescriptor(val owner: Owner, val sessionId: Long, val userName: String, val projectPath: String)
