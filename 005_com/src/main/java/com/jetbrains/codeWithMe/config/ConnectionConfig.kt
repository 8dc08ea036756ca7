/*
 * Holds one connection's settings as a kotlinx-serializable data class; the import aliases mean
 * participantRoles holds Capability, entries holds BundleInfo and options is an ArtifactInfo.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as Artifact
import com.jetbrains.codeWithMe.clientinfo.BundleInfo as ArtifactSpec
import com.jetbrains.codeWithMe.session.Capability as ModuleSpec
import com.jetbrains.codeWithMe.settings.Credentials

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input and decode as null; name, both URIs,
 * participantRoles and entries must be present. URIs need the custom serializer because
 * kotlinx.serialization ships none for java.net.URI.
 */
@Serializable
data class ConnectionConfig(
  val name: String,
  val description: String? = null,
  @Serializable(with = UriSerializer::class)
  val serverUri: URI,
  @Serializable(with = UriSerializer::class)
  val clientUri: URI,
  val credentials: Credentials? = null,
  val participantRoles: Set<ModuleSpec>,
  val accessToken: String? = null,
  val entries: List<ArtifactSpec>,
  val version: Int? = null,
  val options: Artifact? = null,
)
