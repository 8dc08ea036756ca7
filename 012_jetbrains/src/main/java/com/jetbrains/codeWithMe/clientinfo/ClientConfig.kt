/*
 * Holds a client's settings as a serializable data class: name, url, compatible client and JRE
 * urls, required capabilities and optional modules, VM options and launcher arguments.
 */
package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Version and jreUrl cannot be referenced from Kotlin because of their error-level deprecation,
 * but they stay in the serialized form; the last three fields may be absent when decoding.
 */
@Serializable
data class ClientConfig(
  val name: String,
  val url: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val version: String,
  val compatibleClientUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val components: Set<Capability>,
  val modules: List<ProjectDescriptor>? = null,
  val vmOptions: String? = null,
  val launcherArgs: String? = null,
)
