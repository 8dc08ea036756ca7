/*
 * Checks the JSON form of the create-session messages. A response decodes its join URL, its
 * feature set, its TURN credentials and a missing relay. A request writes its platform and its
 * hidden strings as plain JSON values, and both messages must round-trip unchanged.
 */
package com.jetbrains.codeWithMe.lobby

import com.jetbrains.codeWithMe.session.Capability as CodeWithMeFeature
import com.jetbrains.codeWithMe.session.Capability as CodeWithMePlatform

import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CreateSessionMessagesTest {
  @Test
  fun `create session response reads its urls, servers and features`() {
    val json = """{"sessionId":"s1","joinUrl":"https://lobby.test/join/s1","listenForClientConnectionEndpoint":"https://lobby.test/listen",""" +
      """"hostFeaturesToEnable":["voice"],"stunTurnServers":[{"uri":"turn:relay.test:3478","username":"u","password":"p"}]}"""
    val response = Json.decodeFromString(CreateSessionResponse.serializer(), json)
    assertEquals(URI("https://lobby.test/join/s1"), response.joinUrl)
    assertEquals(setOf(CodeWithMeFeature("voice")), response.hostFeaturesToEnable)
    assertEquals(HideableString("p"), response.stunTurnServers.single().password)
    // wsRelay is missing from the JSON, so decoding relies on a default for it, and the test
    // expects that default to be null.
    assertNull(response.wsRelay)
    assertEquals(response, Json.decodeFromString(CreateSessionResponse.serializer(), Json.encodeToString(CreateSessionResponse.serializer(), response)))
  }

  @Test
  fun `create session request writes the host platform and turn allocation as plain values`() {
    // CodeWithMePlatform and CodeWithMeFeature are two import names for the same Capability class.
    val request = CreateSessionRequest("b", "f", CodeWithMePlatform("linux"), hostProjectName = HideableString("p"),
                                       hostUserMoniker = HideableString("u"), hostTurnAllocationInfo = TurnAllocationInfo(HideableString("198.51.100.7:50000")))
    val text = Json.encodeToString(CreateSessionRequest.serializer(), request)
    // HideableString fields are written as their plain values, not masked, so the relayed address
    // appears exactly as given. The platform Capability appears as a bare string.
    assertEquals(true, text.contains(""""hostPlatform":"linux"""") && text.contains(""""relayedAddress":"198.51.100.7:50000""""))
    assertEquals(request, Json.decodeFromString(CreateSessionRequest.serializer(), text))
  }

}
