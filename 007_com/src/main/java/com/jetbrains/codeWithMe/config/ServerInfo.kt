/*
 * Holds a server entry as a kotlinx.serialization data class; both URIs use a custom serializer,
 * and several field types are import aliases.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as ConfigFlags
import com.jetbrains.codeWithMe.clientinfo.BundleInfo as ExtensionSpec
import com.jetbrains.codeWithMe.settings.Credentials as Role

import com.jetbrains.codeWithMe.session.Capability

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Nullable fields default to null and may be omitted in input, while capabilities and participants
 * have no default and must be present when decoding.
 */
@Serializable
data class ServerInfo(
  val name: String,
  val description: String? = null,
  @Serializable(with = UriSerializer::class)
  val serverUri: URI,
  @Serializable(with = UriSerializer::class)
  val clientUri: URI,
  val role: Role? = null,
  val capabilities: Set<Capability>,
  val accessToken: String? = null,
  val participants: List<ExtensionSpec>,
  val limit: Int? = null,
  val options: ConfigFlags? = null,
)
