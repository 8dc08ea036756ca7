/*
 * Checks that a model ConnectionConfig with two URIs, a capability set, a PeerRecord list and a
 * port survives a JSON round trip, compared by equality.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.session.Capability
import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionModelJsonTest {
  @Test
  fun connectionConfigSurvivesJsonWithUrisAndRecords() {
    // The two URIs differ only in their path, so fields swapped between them would fail the
    // equality.
    val config = ConnectionConfig("s", serverUri = URI("https://127.0.0.1/a"), clientUri = URI("https://127.0.0.1/b"),
      capabilities = setOf(Capability("x")), projectPaths = listOf(PeerRecord("p", HideableString("c"))), port = 1)
    val json = Json.encodeToString(ConnectionConfig.serializer(), config)
    assertEquals(config, Json.decodeFromString(ConnectionConfig.serializer(), json))
  }
}
