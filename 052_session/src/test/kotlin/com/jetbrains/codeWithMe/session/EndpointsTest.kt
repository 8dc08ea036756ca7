/*
 * Checks that Endpoints serializes to JSON with its two URIs as strings and its headers as an
 * object, decodes back equal, and compares by value.
 */
package com.jetbrains.codeWithMe.session

import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class EndpointsTest {
  private val endpoints = Endpoints(URI("tcp://host.example:5990"), URI("wss://relay.example/j"), mapOf("X-Key" to "v"))

  @Test
  fun endpointsRoundTripAsJsonAndCompareByValue() {
    val text = Json.encodeToString(Endpoints.serializer(), endpoints)
    assertEquals("""{"firstUri":"tcp://host.example:5990","secondUri":"wss://relay.example/j","headers":{"X-Key":"v"}}""", text)
    val back = Json.decodeFromString(Endpoints.serializer(), text)
    assertEquals(endpoints, back)
    // Equal values must also hash alike, and a copy that differs only in its headers must not be
    // equal, so the headers take part in equality.
    assertEquals(endpoints.hashCode(), back.hashCode())
    assertNotEquals(endpoints, endpoints.copy(headers = emptyMap()))
  }

  @Test
  fun emptyStringTableLeavesOnlyTheValuesInToString() {
    assertEquals("tcp://host.example:5990wss://relay.example/j{X-Key=v}", endpoints.toString())
  }
}
