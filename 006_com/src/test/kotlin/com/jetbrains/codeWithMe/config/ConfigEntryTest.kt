/*
 * Checks that a ConfigEntry with every field filled compares equal after a kotlinx.serialization
 * JSON encode and decode.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class ConfigEntryTest {
  @Test
  fun configEntryRoundTrips() {
    val entry = ConfigEntry(
      id = "1", name = "n", type = ConnectionKind("relay"), first = ArtifactInfo("tcp://h:1"),
      second = ArtifactInfo("tcp://h:2"), kind = RemoteSettings(mapOf("a" to "b")), flags = setOf(Capability("f")),
    )
    // The comparison goes through ConfigEntry's equals, which covers the map and set fields.
    assertEquals(entry, Json.decodeFromString(ConfigEntry.serializer(), Json.encodeToString(ConfigEntry.serializer(), entry)))
  }
}
