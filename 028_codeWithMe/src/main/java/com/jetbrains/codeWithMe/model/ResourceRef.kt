package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class ResourceRef(
   val name : String,
   val config: ResourceKind,
   val parent:Endpoint? = null,
   val children:List<Endpoint>? = null,
   val fallback:Endpoint? = null
)
