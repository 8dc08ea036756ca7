/*
 * Round-trips a ClientConfig and a SessionDescriptor through JSON, each with its own serializer,
 * and checks that each decodes equal to the original.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.clientinfo.BundleInfo
import com.jetbrains.codeWithMe.config.ArtifactInfo
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class ClientConfigTest {
  @Test
  fun clientConfigAndSessionDescriptorRoundTrip() {
    // Both checksums are null and the collections hold one entry each, so nulls and collections
    // are covered together.
    val config = ClientConfig(
      clientBuild = "1", jreBuild = "2", clientUrl = "https://a/c", jreUrl = "https://a/j",
      clientChecksum = null, jreChecksum = null, modules = listOf(ArtifactInfo("https://a/m.zip")),
      features = setOf(Capability("f")),
    )
    assertEquals(config, Json.decodeFromString(ClientConfig.serializer(), Json.encodeToString(ClientConfig.serializer(), config)))
    // Built positionally, with two null arguments.
    val session = SessionDescriptor("id", "https://s", "t", null, null, setOf(Capability("c")), listOf(BundleInfo("p")))
    assertEquals(session, Json.decodeFromString(SessionDescriptor.serializer(), Json.encodeToString(SessionDescriptor.serializer(), session)))
  }
}
