/*
 * Holds a serializable project record with a name, capability tags, connection entries and
 * optional text fields.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.session.Capability as Permission
import kotlinx.serialization.Serializable

/**
 * Label and description default to null, so decoded input may omit them.
 */
@Serializable
data class ProjectDescriptor(
  val tags: Set<Permission>,
  val name: String,
  val items: List<ConnectionInfo>,
  val label: String? = null,
  val description: String? = null
)
