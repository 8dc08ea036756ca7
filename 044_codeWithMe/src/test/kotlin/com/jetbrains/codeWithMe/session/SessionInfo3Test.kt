/*
 * Round-trips a SessionInfo3 holding one participant connection through kotlinx JSON, so the
 * nested ConnectionInfo with its two URIs, its capability set and its empty host list must all
 * serialize without loss.
 */
package com.jetbrains.codeWithMe.session

import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class SessionInfo3Test {
  @Test
  fun sessionWithParticipantConnectionsRoundTrips() {
    val connection = ConnectionInfo(
      name = "host", serverUri = URI("tcp://host.example:5990"), relayUri = URI("wss://relay.example/j"),
      capabilities = setOf(Capability("ports")), hosts = emptyList(),
    )
    val info = SessionInfo3(setOf(Capability("edit")), "me", listOf(connection), joinToken = "t")
    val text = Json.encodeToString(SessionInfo3.serializer(), info)
    assertEquals(info, Json.decodeFromString(SessionInfo3.serializer(), text))
  }
}
