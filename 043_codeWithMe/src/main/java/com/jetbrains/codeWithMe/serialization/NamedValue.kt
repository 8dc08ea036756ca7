/*
 * Pairs a serializable name with an optional string value, exposed through Keyed.
 */
package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.Serializable

@Serializable
internal data class NamedValue(override val name: String,
                               override val value: String? = null)
  : Keyed {

  companion object
}
