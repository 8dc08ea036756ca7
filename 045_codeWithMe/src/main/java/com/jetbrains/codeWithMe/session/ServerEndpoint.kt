package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ConnectionKind as EndpointKind

import kotlinx.serialization.Serializable

/**
 * Represents possible server endpoint parameters: base parameters and its kind specific.
 * @suppress
 * @see EndpointKind
 */
@Serializable
data class ServerEndpoint(
  val hostName: String,
  val kind: EndpointKind,
  val token: String? = null,
  val arguments: List<String>? = null,
  val label: String? = null,
) {
  companion object {}

}
