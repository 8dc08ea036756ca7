/*
 * Holds where to download a client and its JRE, and how to check them, as a kotlinx-serializable
 * record. ConnectionConfig and ArchiveFormat both alias ArtifactInfo, so the signatures, archive,
 * files and extraFile all share one type.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.config.ArtifactInfo as ConnectionConfig
import com.jetbrains.codeWithMe.config.ArtifactInfo as ArchiveFormat
import com.jetbrains.codeWithMe.config.RemoteSettings as TransportConfig
import com.jetbrains.codeWithMe.session.Capability as Module

import kotlinx.serialization.Serializable

/**
 * Decoding fails unless every property without a default is present, including the nullable
 * checksums and the deprecated fields. Reading jreBuild or jreChecksum from Kotlin is a compile
 * error.
 */
@Serializable
data class ClientDownloadInfo(
  val clientUrl: String,
  val jreUrl: String,

  val clientSignature: ConnectionConfig? = null,
  val jreSignature: ConnectionConfig? = null,

  val clientBuild: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val jreBuild: String,

  val clientChecksum: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreChecksum: String?,
  val archive: ArchiveFormat? = null,

  val files: List<ConnectionConfig>,

  val extraSignature: ConnectionConfig? = null,
  val descriptor: TransportConfig? = null,

  val flags: Set<Module>,

  val clientExtra: String? = null,
  val jreExtra: String? = null,

  val extraFile: ConnectionConfig? = null,
)
