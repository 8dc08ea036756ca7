/*
 * Checks the JSON form of the session ConnectionConfig, whose URIs are written as plain text
 * including the query. It also checks ProjectInfo, which round-trips, decodes from an empty object
 * and prints starting with its first argument.
 */
package com.jetbrains.codeWithMe.session

import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SessionDescriptorsTest {
  @Test
  fun connectionConfigKeepsItsUrisAsText() {
    val config = ConnectionConfig(URI("tcp://localhost:5990"), URI("wss://localhost/relay?x=1"), mapOf("h" to "v"))
    val json = Json.encodeToString(ConnectionConfig.serializer(), config)
    assertTrue("\"wss://localhost/relay?x=1\"" in json, json)
    assertEquals(config, Json.decodeFromString(ConnectionConfig.serializer(), json))
  }

  @Test
  fun projectInfoSurvivesJsonAndPrintsWithEmptyStringTable() {
    val info = ProjectInfo("demo", listOf("a"), null)
    assertEquals(info, Json.decodeFromString(ProjectInfo.serializer(), Json.encodeToString(ProjectInfo.serializer(), info)))
    // An empty object decoding to ProjectInfo() means that every field has a default.
    assertEquals(ProjectInfo(), Json.decodeFromString(ProjectInfo.serializer(), "{}"))
    assertTrue(info.toString().startsWith("demo"))
  }
}
