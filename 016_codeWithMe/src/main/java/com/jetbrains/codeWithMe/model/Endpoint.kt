/*
 * A serializable named endpoint with its transport and optional primary, fallback and secondary
 * certificate chains.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class Endpoint(
  val name: String,
  val transport: Transport,
  val primary: CertificateChain? = null,
  val fallbacks: List<CertificateChain>? = null,
  val secondary: CertificateChain? = null
) {
  /**
   * The empty companion lets extension functions be called on Endpoint's type.
   */
  companion object {}
}
