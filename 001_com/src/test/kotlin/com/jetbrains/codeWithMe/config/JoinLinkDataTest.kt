/*
 * Checks that JoinLinkData and ConnectionParams survive a kotlinx.serialization JSON round trip,
 * with each decoded value equal to the original.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.clientinfo.BundleInfo
import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.settings.Credentials
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class JoinLinkDataTest {
  @Test
  fun joinLinkDataAndConnectionParamsRoundTrip() {
    // Every field holds a value, so each one has to be written and read back.
    val link = JoinLinkData(
      name = "n", homeUri = URI("https://home/x"), shareUri = URI("tcp://h:5990"),
      options = Credentials("u"), permissions = setOf(Capability("read")),
      members = listOf(BundleInfo("m")), config = ArtifactInfo("https://a/c"),
    )
    // Equality after encode and decode relies on JoinLinkData being compared by value.
    assertEquals(link, Json.decodeFromString(JoinLinkData.serializer(), Json.encodeToString(JoinLinkData.serializer(), link)))
    val params = ConnectionParams(
      name = "n", address = "h", kind = ConnectionKind("direct"),
      primary = ArtifactInfo("tcp://h:1"), secondary = ArtifactInfo("tcp://h:2"), urls = listOf(ArtifactInfo("tcp://h:3")),
    )
    assertEquals(params, Json.decodeFromString(ConnectionParams.serializer(), Json.encodeToString(ConnectionParams.serializer(), params)))
  }
}
