/*
 * Holds one session's description as a serializable record: names, owner, two required endpoints
 * and optional extras such as a fallback endpoint, capability tags and string properties.
 */
package com.jetbrains.codeWithMe.client

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Input must contain name, kind, owner and both addresses; every other field has a default that
 * decoding fills in when the field is absent.
 */
@Serializable
data class SessionDescriptor(
  val name: String,
  val kind: String,
  val owner: OwnerKind,
  val title: String? = null,
  val subtitle: String? = null,
  val primaryAddress: Endpoint,
  val secondaryAddress: Endpoint,
  val enabled: Boolean = false,
  val options: List<Endpoint>? = null,
  val fallback: Endpoint? = null,
  val config: Signature? = null,
  val tags: Set<Capability>? = null,
  val flagged: Boolean? = null,
  val note: String? = null,
  val properties: Map<String, String>? = null,
  val hint: String? = null,
  val extra: Boolean? = null,
)
