package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

@Serializable
data class CallSiteHolder (
    val clientId: String,
    val projectName: String,
    val endpoint: HostAddress,
    val token: String? = null,
    val refreshToken: String? = null,
    val hostName: String,
    val userName: String,
    val active: Boolean = false,
    val capabilities: List<String>? = null,
    val iconPath: String? = null,
    val options: AuthInfo? = null,
    val capabilities2: Set<Capability>? = null,
    val enabled: Boolean? = null,
    val description2: String? = null,
    val properties: Map<String, String>? = null,
    val description: String? = null,
)
