/*
 * Round-trips session descriptors through JSON and compares them by equality: a ClientBuildInfo
 * through the serializer of SessionSerializers, then a SessionConfig and a ProductDescriptor
 * through their own serializers.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.clientinfo.BundleInfo
import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.config.ConnectionKind
import com.jetbrains.codeWithMe.config.RemoteSettings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class SessionDescriptorsRoundTripTest {
  @Test
  fun clientBuildInfoRoundTripsThroughSessionSerializers() {
    // Two of the fields are null here, so the round trip also checks that nulls survive next to
    // lists, sets and a settings map.
    val info = ClientBuildInfo(
      buildId = "b", version = "1", clientArtifact = ArtifactInfo("https://a/c.zip", "sha"),
      clientUrl = "https://a/c", clientPath = "c", clientChecksum = null, jreUrl = null,
      artifacts = listOf(ArtifactInfo("https://a/x.zip")), pluginConfig = RemoteSettings(mapOf("k" to "v")),
      components = setOf(Capability("ui")),
    )
    val text = Json.encodeToString(SessionSerializers.serializer(), info)
    assertEquals(info, Json.decodeFromString(SessionSerializers.serializer(), text))
  }

  @Test
  fun sessionConfigKeepsItsEndpointsAndDefaults() {
    val config = SessionConfig(
      serverId = "s", clientId = "c", mode = ConnectionKind("direct"),
      primaryEndpoint = ArtifactInfo("tcp://h:1"), secondaryEndpoint = ArtifactInfo("tcp://h:2"),
    )
    val text = Json.encodeToString(SessionConfig.serializer(), config)
    assertEquals(config, Json.decodeFromString(SessionConfig.serializer(), text))
    // The ProductDescriptor has two nulls, an empty set and a BundleInfo built from its name
    // alone.
    val product = ProductDescriptor("p", "1", "c", null, null, emptySet(), listOf(BundleInfo("x")))
    assertEquals(product, Json.decodeFromString(ProductDescriptor.serializer(), Json.encodeToString(ProductDescriptor.serializer(), product)))
  }
}
