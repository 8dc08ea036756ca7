/*
 * Holds one serializable bundle description: name, version, client and JRE download URLs, a module
 * set and optional plugin and JRE build details, with imported types renamed Module and Plugin.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as Plugin
import com.jetbrains.codeWithMe.session.Capability as Module

import kotlinx.serialization.Serializable
import kotlin.DeprecationLevel

/**
 * When decoding, plugins, jreBuild and jreVersion may be left out and become null.
 * compatibleClientUrl and compatibleJreUrl have no default, so they must appear even when null.
 */
@Serializable
data class BundleDescriptor(
  val name: String,

  val version: String,

  @Deprecated(level = DeprecationLevel.ERROR, message = "Do not use, only compatibleClientUrl defines a unique ID for client")
  val url: String,

  val compatibleClientUrl: String?,
  val compatibleJreUrl: String?,
  val modules: Set<Module>,
  val plugins: List<Plugin>? = null,
  val jreBuild: String? = null,
  val jreVersion: String? = null,
)
