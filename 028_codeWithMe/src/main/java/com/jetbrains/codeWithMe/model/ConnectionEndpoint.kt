/*
 * Holds one serializable connection target: a name, two URIs, optional credentials, a Feature set
 * and DistributionArtifact entries, with both URIs encoded through UriSerializer.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability as Feature
import com.jetbrains.codeWithMe.settings.Credentials
import com.jetbrains.codeWithMe.lobby.HideableString as Endpoint
import com.jetbrains.codeWithMe.model.PeerDescriptor as DistributionArtifact

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding; endpoint, fallbackUri, features and entries
 * have none, so input lacking any of them fails to decode.
 */
@Serializable
data class ConnectionEndpoint(
  val name: String,
  val description: String? = null,
  @Serializable(with = UriSerializer::class)
  val endpoint: URI,
  @Serializable(with = UriSerializer::class)
  val fallbackUri: URI,
  val credentials: Credentials? = null,
  val features: Set<Feature>,
  val realm: String? = null,
  val entries: List<DistributionArtifact>,
  val port: Int? = null,
  val options: Endpoint? = null,
)
