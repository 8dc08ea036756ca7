/*
 * Serializable connection settings, in which only host must be given.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Optional fields left out of the input deserialize to null through their defaults.
 */
@Serializable
data class ConnectionParams(
  val host: String,
  val username: String? = null,
  val password: String? = null,
  val domain: String? = null,
  val project: String? = null,
  val secret: String? = null,
)
