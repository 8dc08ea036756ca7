/*
 * Holds one serializable session record that pairs a project and session kind with source and
 * target artifact specs plus optional metadata.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.Serializable

/**
 * The serialization plugin generates the serializer; on decoding, fields with defaults may be
 * missing from input, but projectId, projectName, kind, source and target must be present.
 */
@Serializable
data class SessionInfo(val projectId: String,
                       val projectName: String,
                       val kind: SessionKind,
                       val alias: String? = null,
                       val comment: String? = null,
                       val source: ArtifactSpec,
                       val target: ArtifactSpec,
                       val active: Boolean = false,
                       val tags: List<ArtifactSpec>? = null,
                       val parent: ArtifactSpec? = null,
                       val policy: ChecksumSet? = null,
                       val roles: Set<FeatureFlag>? = null,
                       val readOnly: Boolean? = null,
                       val token: String? = null,
                       val properties: Map<String, String>? = null,
                       val signature: String? = null,
                       val verified: Boolean? = null) {
  /**
   * The empty companion object lets other code declare extensions on SessionInfo.Companion, and it
   * is where the plugin's generated serializer() is reached.
   */
  companion object {}
}
