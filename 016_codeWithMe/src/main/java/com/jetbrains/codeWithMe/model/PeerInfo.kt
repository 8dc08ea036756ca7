package com.jetbrains.codeWithMe.model

import kotlinx.serialization.Serializable

@Serializable
data class PeerInfo(
    override val name: String,
    override val alias: String? = null
) : Aliased
