/*
 * Serializable value pairing a user id with an optional display name.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * displayName defaults to null, so encoded input may omit it.
 */
@Serializable
data class UserIdentity(val userId: String, val displayName: String? = null)
