/*
 * Describes a remote endpoint as serializable data, with both URI fields encoded through the
 * imported UriSerializer.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * When decoding, name, url, backupUrl, flags and entries must be present, while the other fields
 * fall back to null if absent.
 */
@Serializable
data class RemoteEndpoint(
  val name: String,
  val description: String? = null,
  @Serializable(with = UriSerializer::class)
  val url: URI,
  @Serializable(with = UriSerializer::class)
  val backupUrl: URI,
  val proxy: EndpointConfig? = null,
  val flags: Set<Capability>,
  val label: String? = null,
  val entries: List<ConnectionParams>,
  val port: Int? = null
)
