/*
 * Holds one session's description as a serializable record: user and project names, a session
 * kind, two required endpoints, and optional extras such as more endpoints, credentials,
 * capabilities, a token, properties and flags.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as Artifact
import com.jetbrains.codeWithMe.config.ConnectionKind as SessionKind
import com.jetbrains.codeWithMe.session.Capability as ModuleSpec
import com.jetbrains.codeWithMe.settings.Credentials

import kotlinx.serialization.Serializable

/**
 * Only the five parameters without defaults must be present when decoding; every other field falls
 * back to false or null if missing.
 */
@Serializable
data class SessionDescriptor(
  val userName: String,
  val projectName: String,
  val kind: SessionKind,
  val description: String? = null,
  val alias: String? = null,
  val primaryEndpoint: Artifact,
  val secondaryEndpoint: Artifact,
  val encrypted: Boolean = false,
  val endpoints: List<Artifact>? = null,
  val fallbackEndpoint: Artifact? = null,
  val credentials: Credentials? = null,
  val capabilities: Set<ModuleSpec>? = null,
  val autoReconnect: Boolean? = null,
  val token: String? = null,
  val properties: Map<String, String>? = null,
  val buildNumber: String? = null,
  val compressed: Boolean? = null,
)
