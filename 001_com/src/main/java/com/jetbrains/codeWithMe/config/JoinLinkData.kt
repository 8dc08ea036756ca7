package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

@Serializable
data class JoinLinkData(
    val name: String,
    val alias: String? = null,
    @Serializable(UriSerializer::class)
    val homeUri: URI,
    @Serializable(UriSerializer::class)
    val shareUri: URI,
    val options: Options? = null,
    val permissions: Set<ItemRef>,
    val token: String? = null,
    val members: List<@Serializable(ComponentSerializer::class) Component>,
    val port: Int? = null,
    val config: Endpoint? = null,
) {
    companion object;
}
