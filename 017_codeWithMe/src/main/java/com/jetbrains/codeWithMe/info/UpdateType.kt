/*
 * Defines a kotlinx-serializable record with a name, two URIs, a capability set and a participant
 * list, plus optional fields that default to null; both URIs use UriSerializer because
 * java.net.URI has no built-in serializer.
 */
package com.jetbrains.codeWithMe.info

import com.jetbrains.codeWithMe.lobby.HideableString as ConnectionOptions
import com.jetbrains.codeWithMe.lobby.WsRelayHostConnectionData as Credentials
import com.jetbrains.codeWithMe.lobby.StunTurnServer as Participant
import com.jetbrains.codeWithMe.session.Capability as Tag

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Input may omit any property that has a default, and it decodes as null; decoding fails if name,
 * either URI, capabilities or participants is missing.
 */
@Serializable
data class UpdateType(
  val name: String,
  val description: String? = null,
  @Serializable(with = UriSerializer::class) val primaryUri: URI,
  @Serializable(with = UriSerializer::class) val secondaryUri: URI,
  val auth: Credentials? = null,
  val capabilities: Set<Tag>,
  val alias: String? = null,
  val participants: List<Participant>,
  val priority: Int? = null,
  val options: ConnectionOptions? = null
) {
  /**
   * An empty companion still lets extensions be called as UpdateType.foo().
   */
  companion object
}
