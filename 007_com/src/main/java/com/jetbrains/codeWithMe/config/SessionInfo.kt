/*
 * Holds session connection details as a serializable, immutable record.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.Serializable

/**
 * Decoding fails without address, while the other fields may be absent and then default to null.
 */
@Serializable
data class SessionInfo(val address: String,
                       val nickname: String? = null,
                       val secret: String?= null,
                       val key:String? = null,
                       val region: String? = null,
                       val description: String? = null)
