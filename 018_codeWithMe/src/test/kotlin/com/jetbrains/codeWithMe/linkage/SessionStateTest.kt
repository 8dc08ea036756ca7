/*
 * Round-trips a SessionState, including a note and a ConnectionInfo holding a HideableString,
 * through JSON. Also checks that ClientInfo refuses JSON without its modules field.
 */
package com.jetbrains.codeWithMe.linkage

import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.session.Capability
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SessionStateTest {
  @Test
  fun `session state is written and read back`() {
    val state = SessionState(setOf(Capability("a")), "id", listOf(ConnectionInfo("k", HideableString("p"))), note = "n")
    assertEquals(state, Json.decodeFromString(SessionState.serializer(), Json.encodeToString(SessionState.serializer(), state)))
  }

  @Test
  fun `client info without its modules is rejected`() {
    assertFailsWith<SerializationException> {
      // Every other field is present, clientUrl and jreUrl as explicit nulls; only modules is
      // missing.
      Json.decodeFromString(ClientInfo.serializer(), """{"name":"n","version":"1","platform":"p","clientUrl":null,"jreUrl":null}""")
    }
  }
}
