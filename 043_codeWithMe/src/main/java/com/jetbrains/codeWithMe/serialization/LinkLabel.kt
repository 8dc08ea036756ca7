/*
 * Defines a serializable label with two optional URIs, which the file-wide annotation encodes
 * through the lobby's URI serializer.
 */
@file:UseSerializers(UriSerializer::class)

package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer
import java.net.URI as Address
import kotlinx.serialization.UseSerializers

import kotlinx.serialization.Serializable

/**
 * Both URIs default to null, so input that leaves them out still decodes.
 */
@Serializable
data class LinkLabel(
  val label: String,
  val left: Address? = null,
  val right: Address? = null,
)
