/*
 * Plain serializable record of a client's label plus optional display texts.
 */
package com.jetbrains.codeWithMe.clientinfo

import kotlinx.serialization.Serializable

/**
 * Optional fields missing from input decode as null through their defaults.
 */
@Serializable
data class ClientInfo(
  val label: String,
  val description: String? = null,
  val iconUrl: String? = null,
  val comment: String? = null,
  val footer: String? = null,
  val badge: String? = null,
)
