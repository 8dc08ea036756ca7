/*
 * Holds serializable connection parameters: address and transport are required, while user, tags
 * and description are optional.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ConnectionKind as Transport

import kotlinx.serialization.Serializable

/**
 * When decoding, any optional field that is absent takes its default of null.
 */
@Serializable
data class ConnectionParams2(val address: String,
                             val target: Transport,
                             val user: String? = null,
                             val tags: List<String>? = null,
                             val description: String? = null) {
  companion object
}
