/*
 * Checks that a ConnectionParams built with each named argument set survives a JSON round trip
 * through its generated serializer, with the decoded value compared by equality.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.config.ArtifactInfo
import com.jetbrains.codeWithMe.session.Capability
import kotlinx.serialization.json.Json
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionParamsTest {
  @Test
  fun `connection params are written and read back`() {
    // Every argument gets a value, so a field that the serializer dropped would make the decoded
    // copy differ from this one.
    val params = ConnectionParams(
      name = "n", serverUri = URI("https://example.invalid/s"), relayUri = URI("wss://example.invalid/r"),
      proxy = Route(URI("http://proxy.invalid"), URI("https://example.invalid/s"), mapOf("h" to "v")),
      participants = setOf(Capability("guest")),
      permissions = listOf(SessionDescriptor("d", primary = ArtifactInfo("https://example.invalid/a"))),
    )
    val text = Json.encodeToString(ConnectionParams.serializer(), params)
    assertEquals(params, Json.decodeFromString(ConnectionParams.serializer(), text))
  }
}
