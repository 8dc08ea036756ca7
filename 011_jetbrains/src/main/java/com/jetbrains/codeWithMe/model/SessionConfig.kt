/*
 * Holds one session's settings as an immutable serializable value that pairs a protocol kind with
 * source and target connection options and optional extras.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless name, title, kind, source and target are present, while any other missing
 * property takes its default, which is null or false.
 */
@Serializable
data class SessionConfig(
  val name: String,
  val title: String,
  val kind: ProtocolType,
  val subtitle: String? = null,
  val hint: String? = null,
  val source: ConnectionOptions,
  val target: ConnectionOptions,
  val enabled: Boolean = false,
  val items: List<ConnectionOptions>? = null,
  val parent: ConnectionOptions? = null,
  val scope: Scope? = null,
  val tags: Set<Capability>? = null,
  val visible: Boolean? = null,
  val label: String? = null,
  val properties: Map<String, String>? = null,
  val note: String? = null,
  val active: Boolean? = null
)
