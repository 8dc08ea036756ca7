/*
 * Serializable node record with a name and type, plus parent, children and owner links that
 * default to null when absent.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class NodeInfo(
  val name: String,
  val type: NodeType,
  val parent: ChainLink? = null,
  val children: List<ChainLink>? = null,
  val owner: ChainLink? = null
) {

}
