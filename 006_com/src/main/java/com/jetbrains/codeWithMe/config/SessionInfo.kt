/*
 * Describes a session as one serializable immutable record whose two URI fields are encoded with
 * UriSerializer.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.lobby.HideableString as ControlFlags
import com.jetbrains.codeWithMe.lobby.StunTurnServer as Item
import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer
import com.jetbrains.codeWithMe.session.Capability as AccessRole

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be absent from decoded input, while name, both URIs, roles and
 * items have no default and so must be present.
 */
@Serializable
data class SessionInfo(
  val name: String,
  val displayName: String? = null,
  @Serializable(with = UriSerializer::class)
  val primaryUri: URI,
  @Serializable(with = UriSerializer::class)
  val secondaryUri: URI,
  val clientInfo: ClientInfo? = null,
  val roles: Set<AccessRole>,
  val token: String? = null,
  val items: List<Item>,
  val version: Int? = null,
  val flags: ControlFlags? = null
)
