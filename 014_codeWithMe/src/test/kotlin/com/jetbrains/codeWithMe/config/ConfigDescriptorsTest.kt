/*
 * Round-trips config descriptors through default JSON. URIs are written as strings, HideableString
 * and Capability as bare strings, and a SessionInfo second endpoint left null is omitted. Also
 * checks SessionInfo equality and hash codes, and that the missing optional parts of LabeledValue
 * and SessionInfo2 decode as null.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.session.Capability
import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class ConfigDescriptorsTest {
  @Test
  fun `connection config round-trips with URIs and plain hideable endpoints`() {
    val config = ConnectionConfig2("s", address = URI("https://join.example/s"), fallbackAddress = URI("https://relay.example/s"),
      capabilities = setOf(Capability("f")), endpoints = listOf(SessionInfo("stun:stun.example", HideableString("u"))),
      credentials = HideableString("owner"))
    val text = Json.encodeToString(ConnectionConfig2.serializer(), config)
    // The null second endpoint is absent because default Json skips properties still at their
    // default values.
    assertEquals("""{"name":"s","address":"https://join.example/s","fallbackAddress":"https://relay.example/s","capabilities":["f"],"endpoints":[{"name":"stun:stun.example","primary":"u"}],"credentials":"owner"}""", text)
    assertEquals(config, Json.decodeFromString(ConnectionConfig2.serializer(), text))
  }

  @Test
  fun `session info compares by name and both endpoints`() {
    assertEquals(SessionInfo("a", HideableString("x")), SessionInfo("a", HideableString("x")))
    assertEquals(SessionInfo("a", HideableString("x")).hashCode(), SessionInfo("a", HideableString("x")).hashCode())
    // The same value as the second endpoint instead of the first makes the objects unequal, so
    // position matters.
    assertNotEquals(SessionInfo("a", HideableString("x")), SessionInfo("a", null, HideableString("x")))
  }

  @Test
  fun `labeled values and session names read their optional part as null`() {
    // Decoding into a LabelHolder variable shows that LabeledValue implements it; with label
    // missing, it reads as null.
    val value: LabelHolder = Json.decodeFromString(LabeledValue.serializer(), """{"value":"v"}""")
    assertEquals(null, value.label)
    assertEquals(SessionInfo2("n"), Json.decodeFromString(SessionInfo2.serializer(), """{"name":"n"}"""))
  }
}
