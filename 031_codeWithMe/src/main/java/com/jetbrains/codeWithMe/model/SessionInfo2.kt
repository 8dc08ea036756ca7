/*
 * Holds a title, capability set, peer records and an optional subtitle and note.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Subtitle or note missing from the input decode as null.
 */
@Serializable
data class SessionInfo2 (
  val users: Set<Capability>,
  val title: String,
  val items: List<PeerRecord>,
  val subtitle: String? = null,
  val note: String? = null,
)
