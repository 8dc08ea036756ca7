/*
 * JSON tests of connection descriptors. ProjectDescriptor writes its Capability set as bare names
 * and its ConnectionInfo items by title. Route writes both URIs as strings and its headers as an
 * object. ConnectionInfo requires its title, while a missing ClientInfo version decodes as null.
 */
package com.jetbrains.codeWithMe.connection

import com.jetbrains.codeWithMe.session.Capability
import java.net.URI
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ConnectionDescriptorsTest {
  @Test
  fun `project descriptor round-trips with its connection items and permissions`() {
    val project = ProjectDescriptor(setOf(Capability("edit")), "demo", listOf(ConnectionInfo("main", description = "d")))
    val text = Json.encodeToString(ProjectDescriptor.serializer(), project)
    // The item's unset subtitle is left out, since default Json skips properties at their default
    // values.
    assertEquals("""{"tags":["edit"],"name":"demo","items":[{"title":"main","description":"d"}]}""", text)
    assertEquals(project, Json.decodeFromString(ProjectDescriptor.serializer(), text))
  }

  @Test
  fun `route writes its addresses as URI strings`() {
    val route = Route(URI("https://relay.example/r"), URI("tcp://host.example:5990"), mapOf("k" to "v"))
    val text = Json.encodeToString(Route.serializer(), route)
    assertEquals("""{"via":"https://relay.example/r","target":"tcp://host.example:5990","headers":{"k":"v"}}""", text)
    assertEquals(route, Json.decodeFromString(Route.serializer(), text))
  }

  @Test
  fun `a missing required field fails and optional ones default to null`() {
    // The JSON has a subtitle but no title, and title is required.
    assertFailsWith<SerializationException> { Json.decodeFromString(ConnectionInfo.serializer(), """{"subtitle":"s"}""") }
    assertEquals(ClientInfo("c", null), Json.decodeFromString(ClientInfo.serializer(), """{"name":"c"}"""))
  }
}
