/*
 * Tests the serializers handed out by StatusSerializers and UpdateSerializers. StatusType
 * round-trips with every hideable and capability value written as a bare string. UpdateType
 * round-trips when both URIs are set. Decoding fails when secondaryUri is absent.
 */
package com.jetbrains.codeWithMe.info

import com.jetbrains.codeWithMe.session.Capability as CodeWithMePlatform
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.session.Capability
import java.net.URI
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class InfoDescriptorsTest {
  @Test
  fun `status type round-trips through the serializer its holder hands out`() {
    val status = StatusType("b", "f", CodeWithMePlatform("linux"), host = HideableString("p"), guest = HideableString("u"),
      roles = listOf(HideableString("host.example:5990")), tags = setOf(Capability("f")))
    val text = Json.encodeToString(StatusSerializers.serializer(), status)
    assertEquals("""{"id":"b","name":"f","kind":"linux","host":"p","guest":"u","roles":["host.example:5990"],"tags":["f"]}""", text)
    assertEquals(status, Json.decodeFromString(StatusSerializers.serializer(), text))
  }

  @Test
  fun `update type needs both URIs and reads them back`() {
    val update = UpdateType("s", primaryUri = URI("https://join.example/s"), secondaryUri = URI("https://listen.example/s"),
      capabilities = emptySet(), participants = emptyList())
    val text = Json.encodeToString(UpdateSerializers.serializer(), update)
    assertEquals(update, Json.decodeFromString(UpdateSerializers.serializer(), text))
    assertFailsWith<SerializationException> {
      // This JSON lacks secondaryUri, which has no default, so decoding throws
      // SerializationException.
      Json.decodeFromString(UpdateSerializers.serializer(), """{"name":"s","primaryUri":"https://a","capabilities":[],"participants":[]}""")
    }
  }
}
