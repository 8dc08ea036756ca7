/*
 * Serializable record holding an optional source, entry list and target artifact.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.config.ArtifactInfo

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so any field may be absent when decoded.
 */
@Serializable
data class LinkRecord(val source: ArtifactInfo? = null,
  val entries: List<ArtifactInfo>? = null,
  val target: ArtifactInfo? = null
)
