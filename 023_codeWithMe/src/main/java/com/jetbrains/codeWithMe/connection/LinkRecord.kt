package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

@Serializable
data class LinkRecord(val source: Endpoint? = null,
  val entries: List<Endpoint>? = null,
  val target: Endpoint? = null
)
