package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless clientId, projectName, endpoint, hostName and userName are present; other
 * keys may be missing and take their defaults.
 */
@Serializable
data class CallSiteHolder(
  private val clientId: String,
  private val projectName: String,
  private val endpoint: HostAddress,
  private val token: String? = null,
  private val label: String? = null,
  private val hostName: String,
  private val userName: String,
  private val active: Boolean = false,
  private val capabilities: List<String>? = null,
  private val iconPath: String? = null,
  val options: AuthInfo? = null,
  private val capabilities2: Set<Capability>? = null,
  private val enabled: Boolean? = null,
  private val description2: String? = null,
  private val properties: Map<String, String>? = null,
  private val description: String? = null
)
