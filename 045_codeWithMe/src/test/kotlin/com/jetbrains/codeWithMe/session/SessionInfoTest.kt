/*
 * Checks the JSON form of two session types with the default Json configuration: a round trip of a
 * SessionInfo, and a ServerEndpoint whose exact output text is fixed.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.config.ConnectionKind as EndpointKind

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class SessionInfoTest {
  @Test
  fun sessionInfoRoundTripsWithTunnelsAndOmitsAbsentNote() {
    val info = SessionInfo("srv", "key", "me", "proj", "client", setOf(Capability("ports")), listOf(StringTriple("ssh", note = "22")))
    val text = Json.encodeToString(SessionInfo.serializer(), info)
    // No field named note may be written as an explicit null in the encoded text.
    assertEquals(false, text.contains("\"note\":null"))
    assertEquals(info, Json.decodeFromString(SessionInfo.serializer(), text))
  }

  @Test
  fun serverEndpointWritesItsKindAsAPlainName() {
    val endpoint = ServerEndpoint("host", EndpointKind("ssh"), arguments = listOf("-p", "22"))
    val text = Json.encodeToString(ServerEndpoint.serializer(), endpoint)
    // The kind, built through an import alias, must be written as a bare string rather than an
    // object, and the fields must come in this fixed order.
    assertEquals("""{"hostName":"host","kind":"ssh","arguments":["-p","22"]}""", text)
    assertEquals(endpoint, Json.decodeFromString(ServerEndpoint.serializer(), text))
  }
}
