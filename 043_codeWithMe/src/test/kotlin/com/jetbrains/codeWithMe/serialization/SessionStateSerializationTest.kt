/*
 * Checks that two state classes survive kotlinx JSON with the default Json configuration. One is
 * checked by a full encode-decode round trip, the other by decoding hand-written JSON and
 * comparing it with a value built in code.
 */
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.session.Capability
import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SessionStateSerializationTest {
  @Test
  fun sessionStateWithLinksAndTagsSurvivesJson() {
    val state = SessionState(
      setOf(Capability("voice")), "title",
      listOf(LinkLabel("join", URI("https://localhost/join"), null)),
      comment = "c",
    )
    val json = Json.encodeToString(SessionState.serializer(), state)
    // The URI and the capability must each appear as a quoted string somewhere in the output, and
    // the JSON itself is the failure message.
    assertTrue("\"https://localhost/join\"" in json && "\"voice\"" in json, json)
    assertEquals(state, Json.decodeFromString(SessionState.serializer(), json))
  }

  @Test
  fun compositeStateReadsListsOfAddresses() {
    val state = Json.decodeFromString(CompositeState.serializer(), """{"items":["tcp://localhost:1","tcp://localhost:2"]}""")
    assertEquals(CompositeState(items = listOf(URI("tcp://localhost:1"), URI("tcp://localhost:2"))), state)
  }
}
