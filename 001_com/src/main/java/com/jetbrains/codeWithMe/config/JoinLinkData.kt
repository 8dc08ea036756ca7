/*
 * Holds the data of a join link as an immutable kotlinx.serialization record: both URIs are
 * encoded through UriSerializer, the nullable fields default to null, and the permission set and
 * member list must always be supplied.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as Endpoint
import com.jetbrains.codeWithMe.clientinfo.BundleInfo as Component
import com.jetbrains.codeWithMe.settings.Credentials as Options
import com.jetbrains.codeWithMe.session.Capability as ItemRef

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * When decoding, fields that have defaults may be missing from the input, but name, both URIs,
 * permissions and members are required, so decoding fails if any of them is absent.
 */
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
    val members: List<Component>,
    val port: Int? = null,
    val config: Endpoint? = null,
) {
    /**
     * The empty companion lets extension functions be declared on JoinLinkData.Companion and
     * called as JoinLinkData.something().
     */
    companion object;
}
