package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as URISerializer

import java.net.URI
import kotlinx.serialization.Serializable

/*
name - Name of the connection (required)
url - Primary connection URL as URI (required)
backupUrl - Fallback connection URL (required)
description - Optional description of the connection
auth - Optional authentication configuration
capabilities - Feature flags of the connection
alias - Optional alias/short name for the connection
headers - Additional connection entries
options - Optional artifact specification
port - Optional port number for connection
*/
@Serializable
data class ConnectionConfig(
  val name: String,
  val description: String? = null,

  @Serializable(URISerializer::class)
  val url: URI,

  @Serializable(URISerializer::class)
  val backupUrl: URI,

  val auth: AuthConfig? = null,

  val capabilities: Set<FeatureFlag>,

  val alias: String? = null,

  val headers: List<ConnectionInfo>,

  val port: Int? = null,

  val options: ArtifactSpec? = null,
) {

  companion object
}
