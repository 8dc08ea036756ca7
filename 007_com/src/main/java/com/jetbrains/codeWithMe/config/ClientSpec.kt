/*
 * Describes a client build as a kotlinx-serializable record: product name and version, JRE build,
 * a set of plugin capabilities, and optional extensions and version strings.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.clientinfo.BundleInfo as ExtensionSpec

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * Defaulted properties may be absent when decoding; the error-deprecated URLs stay required
 * constructor properties.
 */
@Serializable
data class ClientSpec(
    val productName: String,
    val productVersion: String,
    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientUrl: String,
    val jreBuild: String?,
    @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreUrl: String?,
    val plugins: Set<Capability>,
    val extensions: List<ExtensionSpec>? = null,
    val clientVersion: String? = null,
    val jreVersion: String? = null,
)
