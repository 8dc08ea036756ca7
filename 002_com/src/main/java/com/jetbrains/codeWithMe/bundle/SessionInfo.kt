/*
 * Holds the description of one session as an immutable, serializable value whose types are
 * imported under aliases, so ArtifactInfo appears as ConnectionConfig, ConnectionKind as
 * SessionRole, RemoteSettings as TransportConfig and Capability as Module.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.config.ArtifactInfo as ConnectionConfig
import com.jetbrains.codeWithMe.config.ConnectionKind as SessionRole
import com.jetbrains.codeWithMe.config.RemoteSettings as TransportConfig
import com.jetbrains.codeWithMe.session.Capability as Module

import kotlinx.serialization.Serializable

/**
 * Decoding requires projectName, projectId, role, hostConfig and guestConfig; every other property
 * has a default, so a missing key decodes to null, or to false for autoJoin.
 */
@Serializable
data class SessionInfo(
  val projectName: String,
  val projectId: String,
  val role: SessionRole,
  val gatewayUrl: String? = null,
  val gatewayToken: String? = null,
  val hostConfig: ConnectionConfig,
  val guestConfig: ConnectionConfig,
  val autoJoin: Boolean = false,
  val extraConfigs: List<ConnectionConfig>? = null,
  val fallback: ConnectionConfig? = null,
  val transport: TransportConfig? = null,
  val permissions: Set<Module>? = null,
  val enabled: Boolean? = null,
  val resource: String? = null,
  val headers: Map<String, String>? = null,
  val region: String? = null,
  val secure: Boolean? = null,
)
