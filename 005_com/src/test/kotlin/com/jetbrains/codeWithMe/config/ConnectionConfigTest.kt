/*
 * Round-trips a ConnectionConfig and a SessionDescriptor through JSON, each with its own
 * serializer, and checks that each decodes equal to the original.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.clientinfo.BundleInfo
import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.settings.Credentials
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class ConnectionConfigTest {
  @Test
  fun connectionConfigAndSessionDescriptorRoundTrip() {
    // Covers URI fields, credentials, a capability set, a list of bundles and an options artifact
    // in one value.
    val config = ConnectionConfig(
      name = "n", serverUri = URI("tcp://h:1"), clientUri = URI("https://c/x"),
      credentials = Credentials("u", "p"), participantRoles = setOf(Capability("r")),
      entries = listOf(BundleInfo("e", ArtifactInfo("https://a/e.zip"))), options = ArtifactInfo("https://a/o"),
    )
    assertEquals(config, Json.decodeFromString(ConnectionConfig.serializer(), Json.encodeToString(ConnectionConfig.serializer(), config)))
    // Built with named arguments that include a properties map, so the map's entries must also
    // survive the round trip.
    val session = SessionDescriptor(
      userName = "u", projectName = "p", kind = ConnectionKind("relay"),
      primaryEndpoint = ArtifactInfo("tcp://h:1"), secondaryEndpoint = ArtifactInfo("tcp://h:2"), properties = mapOf("a" to "b"),
    )
    assertEquals(session, Json.decodeFromString(SessionDescriptor.serializer(), Json.encodeToString(SessionDescriptor.serializer(), session)))
  }
}
