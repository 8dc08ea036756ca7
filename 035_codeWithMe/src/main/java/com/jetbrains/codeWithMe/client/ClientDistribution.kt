package com.jetbrains.codeWithMe.client

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.Serializable

/**
 * [ClientDistribution] describes the files the remote client needs:
 * 1. the client artifact, see [compatibleClientUrl];
 * 2. additional artifacts, see [artifacts];
 * 3. *optionally* a JRE, see [compatibleJreUrl].
 */
@Serializable
data class ClientDistribution(
    /**
     * Unique identifier of this distribution.
     */
    val id: String,

    val name: String,

    val compatibleClientUrl: Address? = null,

    val compatibleJreUrl: Address? = null,

    /**
     * The version of the client
     */
    val clientVersion: String,

    @Deprecated("Do not use, only compatibleClientUrl defines a unique ID for client", level = DeprecationLevel.ERROR)
    val clientUrl: String,

    /**
     * The version of the JRE bundled with this distribution
     */
    val jreVersion: String?,

    @Deprecated("Do not use, only compatibleJreUrl defines a unique ID for jre", level = DeprecationLevel.ERROR)
    val jreUrl: String?,

    /**
     * Launch configuration expected by the described distribution
     */
    val launcher: Launcher? = null,

    /**
     * List of artifacts to be extracted to a folder from which the client runs
     */
    val artifacts: List<Address>,

    /**
     * Extra url to be downloaded that is not counted as an artifact
     */
    val extraUrl: Address? = null,

    /**
     * Client signature
     */
    val signature: Signature? = null,

    /**
     * Modes available from the current version.
     */
    val modes: Set<Capability>,

    /** Fallback to other mirror or direct downloading */
    val fallbackUrl: String? = null,

    val mirrorAlias: String? = null,

    val mirror: Address? = null
)
