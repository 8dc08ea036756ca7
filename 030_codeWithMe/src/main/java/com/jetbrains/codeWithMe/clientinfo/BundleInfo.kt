package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.config.ArtifactInfo

import kotlinx.serialization.Serializable

/**
 * An extra dependency bundled with the client or listed by a session config: its name and the
 * artifact it is fetched from, when the descriptor names one.
 */
@Serializable
data class BundleInfo(
  val name: String,
  val artifact: ArtifactInfo? = null,
)
