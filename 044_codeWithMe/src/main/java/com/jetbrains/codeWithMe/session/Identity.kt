package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class Identity(override val token: String, override val alias: String? = null) : Labeled
