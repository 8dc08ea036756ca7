/*
 * Round-trips two descriptors through JSON and compares each by equality after decoding: a
 * SessionInfo through the serializer of StateSerializers, and a ClientDownloadInfo through that of
 * RequestSerializers.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.config.ConnectionKind
import com.jetbrains.codeWithMe.session.Capability
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class SessionInfoTest {
  @Test
  fun sessionInfoRoundTripsThroughStateSerializers() {
    val info = SessionInfo(
      projectName = "p", projectId = "1", role = ConnectionKind("host"),
      hostConfig = ArtifactInfo("tcp://h:1"), guestConfig = ArtifactInfo("tcp://h:2"),
      permissions = setOf(Capability("edit")), headers = mapOf("a" to "b"),
    )
    // Equality after decoding covers the set and map fields as well as the strings.
    val text = Json.encodeToString(StateSerializers.serializer(), info)
    assertEquals(info, Json.decodeFromString(StateSerializers.serializer(), text))
  }

  @Test
  fun clientDownloadInfoRoundTripsThroughRequestSerializers() {
    // jreChecksum is null here, so decoding must restore a null field as well as the filled ones.
    val info = ClientDownloadInfo(
      clientUrl = "https://a/c", jreUrl = "https://a/j", clientBuild = "1", jreBuild = "2",
      clientChecksum = "sha", jreChecksum = null, files = listOf(ArtifactInfo("https://a/f.zip")),
      flags = setOf(Capability("x")),
    )
    val text = Json.encodeToString(RequestSerializers.serializer(), info)
    assertEquals(info, Json.decodeFromString(RequestSerializers.serializer(), text))
  }
}
