/*
 * Describes one session as a serializable value; both URIs pass through a string-based serializer,
 * and nullable fields default to null so input may omit them.
 */
package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.settings.Credentials

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present in decoded input, or decoding fails.
 */
@Serializable
data class SessionConfig(

  val name: String,

  val displayName: String? = null,

  @Serializable(with = UriSerializer::class)
  val publicUri: URI,

  @Serializable(with = UriSerializer::class)
  val relayUri: URI,

  val auth: Credentials? = null,

  val capabilities: Set<Capability>,

  val secret: String? = null,

  val participants: List<BundleInfo>,

  val port: Int? = null,

  val options: ArtifactInfo? = null,
)
