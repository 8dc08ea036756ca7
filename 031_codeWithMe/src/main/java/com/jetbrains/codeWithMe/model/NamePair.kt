/*
 * Holds a serializable name with an optional alias, implementing Labeled.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class NamePair(
  override val name: String,
  val alias: String? = null,
) : Labeled {
  /**
   * Null whenever no alias was supplied.
   */
  override fun getAliasOrNull(): String? = alias

  companion object
}
