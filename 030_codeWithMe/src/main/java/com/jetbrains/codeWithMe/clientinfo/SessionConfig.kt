package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class SessionConfig(

  val name: String,

  val displayName: String? = null,

  @Serializable(with = UriSerializer::class)
  val publicUri: URI,

  @Serializable(with = UriSerializer::class)
  val relayUri: URI,

  val auth: Credentials2? = null,

  val capabilities: Set<Permission>,

  val secret: String? = null,

  val participants: List<BundleInfo>,

  val port: Int? = null,

  val options: Archive? = null,
)
