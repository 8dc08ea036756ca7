package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable
data class TreeNode(
  val name: String,
  val kind: EntryKind,
  val parent: Endpoint? = null,
  val children: List<Endpoint>? = null,
  val fallback: Endpoint? = null,
)
