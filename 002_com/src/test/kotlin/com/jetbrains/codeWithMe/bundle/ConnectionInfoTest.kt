/*
 * Checks that a ConnectionInfo with every field filled comes back equal after JSON encoding and
 * decoding with the serializer of SerializerHolderFirst. The filled fields include URIs,
 * credentials, a capability set and a participant list.
 */
package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.clientinfo.BundleInfo
import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.settings.Credentials
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class ConnectionInfoTest {
  @Test
  fun connectionInfoRoundTripsThroughItsSerializer() {
    val info = ConnectionInfo(
      title = "t", hostUri = URI("tcp://host:5990"), relayUri = URI("https://relay/x"),
      auth = Credentials("u", token = "k"), capabilities = setOf(Capability("edit")),
      participants = listOf(BundleInfo("p", ArtifactInfo("https://a/p.zip", "sha"))),
      settings = ArtifactInfo("https://a/s.zip"),
    )
    // Encoding and decoding use the same serializer, so the test shows the round trip is symmetric
    // rather than checking any particular JSON layout.
    val text = Json.encodeToString(SerializerHolderFirst.serializer(), info)
    assertEquals(info, Json.decodeFromString(SerializerHolderFirst.serializer(), text))
  }
}
