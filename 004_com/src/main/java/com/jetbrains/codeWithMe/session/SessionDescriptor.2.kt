/*
 * Describes one session as a serializable value, where only sessionId, displayName, kind, owner
 * and target lack defaults.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Decoding fails when a field without a default is missing; fields with defaults may be omitted.
 */
@Serializable
data class SessionDescriptor(
  val sessionId: String,
  val displayName: String,
  val kind: SessionKind,
  val subtitle: String? = null,
  val alias: String? = null,
  val owner: FeatureFlags,
  val target: FeatureFlags,
  val active: Boolean = false,
  val members: List<FeatureFlags>? = null,
  val parent: FeatureFlags? = null,
  val mode: SessionMode? = null,
  val capabilities: Set<Capability>? = null,
  val readOnly: Boolean? = null,
  val token: String? = null,
  val properties: Map<String, String>? = null,
  val comment: String? = null,
  val enabled: Boolean? = null,
)
