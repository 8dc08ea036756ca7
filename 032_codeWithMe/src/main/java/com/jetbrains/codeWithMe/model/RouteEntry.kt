/*
 * Serializable record pairing a host with optional source and target links.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

/**
 * Null defaults let input omit source and target.
 */
@Serializable
data class RouteEntry(
  val host: String,
  val source: ChainLink? = null,
  val target: ChainLink? = null
)
