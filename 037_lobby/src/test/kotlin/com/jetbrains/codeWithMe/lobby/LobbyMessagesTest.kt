/*
 * Checks that hideable strings go over JSON as plain values while toString masks non-empty ones,
 * that an explicit null join token stays null, and that bytes print as hex.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class LobbyMessagesTest {
  @Test
  fun `hideable strings travel as plain values and hide in logs`() {
    val event = ClientJoinedEvent(HideableString("quic-id"), listOf(HideableString("10.0.0.1:5990")), HideableString("bob"))
    val text = Json.encodeToString(ClientJoinedEvent.serializer(), event)
    // The expected text fixes the field order and shows each HideableString, whether in a field or
    // in a list, as a bare string.
    assertEquals("""{"clientPeer2PeerQuicEndpoint":"quic-id","clientDirectTcpEndpoints":["10.0.0.1:5990"],"clientUserMoniker":"bob"}""", text)
    assertEquals(event, Json.decodeFromString(ClientJoinedEvent.serializer(), text))
    assertEquals("REDACTED:non-empty", event.clientUserMoniker.toString())
    assertEquals("", HideableString("").toString())
  }

  @Test
  fun `prejoin response keeps a missing join token as null`() {
    val json = """{"projectName":"p","userMoniker":"u","idePresentableName":"i","ijClientBuildNumber":"b","sessionLauncherUrl":"s","joinLink":"l","joinToken":null}"""
    assertEquals(null, Json.decodeFromString(SessionPrejoinResponse.serializer(), json).joinToken)
  }

  @Test
  fun `bytes format as unsigned lowercase hex`() {
    // -1 prints as "ff", not as a signed number, and 0x0a keeps its leading zero.
    assertEquals("0aff", byteArrayOf(0x0a, -1).toHexString())
  }
}
