/*
 * Holds one session's descriptive, membership and access settings as an immutable value that
 * kotlinx.serialization can encode and decode.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Only name, title, kind, owner and guest lack defaults, so decoding fails without them; omitted
 * fields become null or false.
 */
@Serializable
data class SessionInfo(
  val name: String,
  val title: String,
  val kind: SessionKind,
  val note: String? = null,
  val alias: String? = null,
  val owner: ArtifactInfo,
  val guest: ArtifactInfo,
  val enabled: Boolean = false,
  val members: List<ArtifactInfo>? = null,
  val host: ArtifactInfo? = null,
  val settings: SessionSettings? = null,
  val permissions: Set<Capability>? = null,
  val active: Boolean? = null,
  val token: String? = null,
  val properties: Map<String, String>? = null,
  val label: String? = null,
  val flag: Boolean? = null,
)
