/*
 * Holds one client build's description as a serializable value: product code and version, optional
 * download artifacts, launch and signature data, and tags.
 */
package com.jetbrains.codeWithMe.config

import kotlin.DeprecationLevel
import kotlinx.serialization.Serializable

/**
 * When decoding, every field without a default must be present, while those with defaults may be
 * omitted; clientUrl and jreId stay in the serialized form, but any Kotlin code that reads them
 * fails to compile.
 */
@Serializable
data class ClientBuildConfig constructor(val productCode: String, val version: String, val clientArtifact: Artifact? = null, val jreArtifact: Artifact? = null, val launcherUrl: String, @Deprecated(message = "Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR) val clientUrl: String, val jreUrl: String?, @Deprecated(message = "Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR) val jreId: String?, val launchConfig: LaunchConfig? = null, val extraArtifacts: List<Artifact>, val runtimeArtifact: Artifact? = null, val signature: Metadata? = null, val tags: Set<Tag>, val description: String? = null, val channel: String? = null, val fallbackArtifact: Artifact? = null)
