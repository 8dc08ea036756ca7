package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class SitePair(val name: String, val first: Entry? = null, val second: Entry? = null)
