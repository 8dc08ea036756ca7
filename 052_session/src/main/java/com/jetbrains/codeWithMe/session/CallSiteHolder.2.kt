package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * No field has a default, so by default decoding fails unless every key is present, even nullable
 * ones.
 */
@Serializable
data class CallSiteHolder(
  val clientId: String,
  val projectName: String,
  val endpoint: HostAddress,
  val token: String?,
  val refreshToken: String?,
  val hostName: String,
  val userName: String,
  val active: Boolean,
  val capabilities: List<String>?,
  val iconPath: String?,
  val options: AuthInfo?,
  val capabilities2: Set<Capability>?,
  val enabled: Boolean?,
  val description: String?,
  val properties: Map<String, String>?,
  val details: String?,
)
