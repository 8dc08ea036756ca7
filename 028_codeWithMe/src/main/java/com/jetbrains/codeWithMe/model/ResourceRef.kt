/*
 * Serializable immutable record pairing a name and a kind with optional parent, children and
 * fallback references.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.config.ConnectionKind as ResourceKind
import com.jetbrains.codeWithMe.lobby.HideableString as Endpoint

import kotlinx.serialization.Serializable

/**
 * Optional fields missing from input decode as null.
 */
@Serializable
data class ResourceRef(
   val name : String,
   val config: ResourceKind,
   val parent:Endpoint? = null,
   val children:List<Endpoint>? = null,
   val fallback:Endpoint? = null
)
