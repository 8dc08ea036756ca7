package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Java overloads only drop defaults from active onward; token and gateway stay required there
 * because hostName and userName follow them.
 */
@Serializable
data class CallSiteHolder @JvmOverloads constructor(
  val clientId: String,
  val projectName: String,
  val endpoint: HostAddress,
  val token: String? = null,
  val gateway: String? = null,
  val hostName: String,
  val userName: String,
  val active: Boolean = false,
  val capabilities: List<String>? = null,
  val iconPath: String? = null,
  val options: SessionOptions? = null,
  val capabilities2: Set<Capability>? = null,
  val enabled: Boolean? = null,
  val description2: String? = null,
  val properties: Map<String, String>? = null,
  val description: String? = null,
)
