package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class UserIdentity(override val userId: String, override val displayName: String? = null) : Identity
