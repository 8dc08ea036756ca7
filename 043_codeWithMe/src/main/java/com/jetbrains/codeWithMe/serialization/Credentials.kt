/*
 * Holds a named credential for kotlinx serialization, where absent optional fields decode as null.
 */
package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
  val name : String,
  val value: String? = null,
  val alias : String? = null,
  val description : String? = null
)
