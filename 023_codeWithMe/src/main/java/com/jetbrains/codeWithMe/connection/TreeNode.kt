/*
 * Holds one serializable tree node: a name and connection kind, plus optional parent, child and
 * fallback artifacts.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.config.ConnectionKind

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be left out of the encoded input.
 */
@Serializable
data class TreeNode(
  val name: String,
  val kind: ConnectionKind,
  val parent: ArtifactInfo? = null,
  val children: List<ArtifactInfo>? = null,
  val fallback: ArtifactInfo? = null,
)
