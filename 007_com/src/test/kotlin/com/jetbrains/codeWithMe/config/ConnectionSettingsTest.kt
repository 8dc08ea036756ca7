/*
 * Round-trips a ConnectionSettings through JSON, setting only the arguments named here.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class ConnectionSettingsTest {
  @Test
  fun connectionSettingsRoundTripWithDefaults() {
    val settings = ConnectionSettings(
      name = "n", description = "d", transport = ConnectionKind("quic"),
      source = ArtifactInfo("tcp://h:1"), target = ArtifactInfo("tcp://h:2"), tags = setOf(Capability("t")),
    )
    // The default Json does not write properties whose values equal their defaults. Decoding must
    // therefore restore those values for the copy to compare equal.
    val text = Json.encodeToString(ConnectionSettings.serializer(), settings)
    assertEquals(settings, Json.decodeFromString(ConnectionSettings.serializer(), text))
  }
}
