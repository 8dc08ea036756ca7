package com.jetbrains.codeWithMe.clientinfo

import kotlinx.serialization.Serializable

@Serializable
data class JdkDescriptor(
  val vendor: String,

  val version: String,

  val archive: CallerTracker? = null,

  val fallbackArchive: CallerTracker? = null,

  val installDir: String,

  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,

  val jreUrl: String?,

  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val suffix: String?,

  val extra: ExtraInfo? = null,

  val parts: List<CallerTracker>,

  val testArchive: CallerTracker? = null,

  val platform: Credentials? = null,

  val options: Set<Permission>,

  val flavor: String? = null,

  val variant: String? = null,

  val checksumArchive: CallerTracker? = null
)
