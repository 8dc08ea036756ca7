/*
 * A serializable data class holding a client's name, version, URL fields, Tag feature set and
 * optional extras.
 */
package com.jetbrains.codeWithMe.info

import com.jetbrains.codeWithMe.lobby.StunTurnServer as Participant
import com.jetbrains.codeWithMe.session.Capability as Tag

import kotlinx.serialization.Serializable

/**
 * The deprecated URL fields cannot be referenced from Kotlin source but are still serialized;
 * plugins and buildNumber default to null when absent.
 */
@Serializable
data class ClientInfo(
  val name: String,
  val version: String,
  @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
  val clientUrl: String,
  val compatibleClientUrl: String?,
  @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
  val jreUrl: String?,
  val features: Set<Tag>,
  val plugins: List<Participant>? = null,
  val buildNumber: String? = null,
)
