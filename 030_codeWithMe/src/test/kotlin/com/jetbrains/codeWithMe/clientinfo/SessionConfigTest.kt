/*
 * Round-trips a SessionConfig through the serializer of SerializerHolder, and checks that a
 * ClientConfig object lacking a required field fails to decode.
 */
package com.jetbrains.codeWithMe.clientinfo

import com.jetbrains.codeWithMe.session.Capability
import com.jetbrains.codeWithMe.settings.Credentials
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import java.net.URI
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class SessionConfigTest {
  @Test
  fun `session config is written and read back through the package serializer`() {
    // Each field is given a value, including the nested Credentials and the BundleInfo list, so a
    // field lost between encoding and decoding breaks the equality.
    val config = SessionConfig(
      name = "s", publicUri = URI("https://example.invalid/join"), relayUri = URI("wss://example.invalid/relay"),
      auth = Credentials("u", token = "t"), capabilities = setOf(Capability("edit")),
      participants = listOf(BundleInfo("plugin")), port = 5990,
    )
    val text = Json.encodeToString(SerializerHolder.serializer(), config)
    assertEquals(config, Json.decodeFromString(SerializerHolder.serializer(), text))
  }

  @Test
  fun `client config without its plugin set is rejected`() {
    val text = """{"productCode":"P","platform":"linux","compatibleClientUrl":"c","clientVersion":null,"compatibleJreUrl":null}"""
    // Decoding must throw SerializationException rather than build a ClientConfig with the field
    // missing.
    assertFailsWith<SerializationException> { Json.decodeFromString(ClientConfig.serializer(), text) }
  }
}
