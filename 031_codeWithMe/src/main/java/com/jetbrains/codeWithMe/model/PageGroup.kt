/*
 * Holds one serializable group of CertificateChain values: an optional primary, optional
 * secondaries and an optional fallback.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString as CertificateChain

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so kotlinx.serialization accepts input that leaves any of them
 * out.
 */
@Serializable
data class PageGroup(
  val primary: CertificateChain? = null,
  val secondaries: List<CertificateChain>? = null,
  val fallback: CertificateChain? = null,
) {
  /**
   * The empty companion lets extension functions be declared on PageGroup.Companion.
   */
  companion object
}
