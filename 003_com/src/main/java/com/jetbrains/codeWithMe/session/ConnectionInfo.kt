/*
 * Holds a serializable connection description, whose two URI fields are encoded and decoded
 * through UriSerializer.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as ExtraFile
import com.jetbrains.codeWithMe.config.ArtifactInfo as Artifact
import com.jetbrains.codeWithMe.settings.Credentials as ProxySettings

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields with a null default may be absent from decoded input. Name, both URIs, capabilities and
 * participants have no default, so input lacking any of them fails to decode.
 */
@Serializable
data class ConnectionInfo(
  val name: String, 
  val title: String? = null, 
  @Serializable(with = UriSerializer::class) val serverUri: URI, 
  @Serializable(with = UriSerializer::class) val relayUri: URI, 
  val proxy: ProxySettings? = null, 
  val capabilities: Set<Capability>, 
  val token: String? = null, 
  val participants: List<ExtraFile>, 
  val port: Int? = null, 
  val options: Artifact? = null
)
