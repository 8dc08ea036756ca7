/*
 * Serializable immutable record holding an Owner, a Long sessionId, a name and a token.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Fields are (de)serialized through a plugin-generated serializer; Owner must be serializable too.
 */
@Serializable
data class RemoteEndpoint(
  val owner: Owner,
  val sessionId: Long,
  val name: String,
  val token: String
)
