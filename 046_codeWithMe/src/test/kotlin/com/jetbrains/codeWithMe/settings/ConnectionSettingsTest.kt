/*
 * Round-trips ConnectionSettings through kotlinx JSON, including its nested RemoteEndpoints and
 * credentials. It then fixes the exact JSON that the serializer from ResponseSerializers gives for
 * the endpoints alone.
 */
package com.jetbrains.codeWithMe.settings

import com.jetbrains.codeWithMe.session.Capability
import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionSettingsTest {
  @Test
  fun connectionSettingsRoundTripWithUrisAsStrings() {
    val proxy = RemoteEndpoints(URI("https://relay.example/s"), URI("tcp://client.example:5990"), mapOf("X-Key" to "v"))
    val settings = ConnectionSettings(
      name = "host",
      endpoint = URI("tcp://host.example:5990"),
      fallbackEndpoint = URI("wss://relay.example/j"),
      proxy = proxy,
      capabilities = setOf(Capability("ports")),
      hosts = listOf(Credentials("me", token = "t")),
    )
    val text = Json.encodeToString(ConnectionSettings.serializer(), settings)
    assertEquals(settings, Json.decodeFromString(ConnectionSettings.serializer(), text))
    val proxyJson = Json.encodeToString(ResponseSerializers.getSerializer(), proxy)
    // Both URIs are written as plain strings, and the three fields come in the order serverUri,
    // clientUri, headers, so reordering them fails the test.
    assertEquals("""{"serverUri":"https://relay.example/s","clientUri":"tcp://client.example:5990","headers":{"X-Key":"v"}}""", proxyJson)
  }
}
