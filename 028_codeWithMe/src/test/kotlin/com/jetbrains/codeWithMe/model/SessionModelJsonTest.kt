/*
 * Round-trips a SessionInfo with a peer list through JSON, and checks that a StringPair survives
 * JSON and prints as its two strings joined together.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.session.Capability
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class SessionModelJsonTest {
  @Test
  fun sessionInfoSurvivesJsonWithItsPeers() {
    val info = SessionInfo(setOf(Capability("voice")), "host", listOf(PeerDescriptor("turn:a", HideableString("u"), null)), token = "t")
    val json = Json.encodeToString(SessionInfo.serializer(), info)
    assertEquals(info, Json.decodeFromString(SessionInfo.serializer(), json))
  }

  @Test
  fun stringPairSurvivesJsonAndPrintsWithEmptyStringTable() {
    val pair = StringPair("k", "v")
    assertEquals(pair, Json.decodeFromString(StringPair.serializer(), Json.encodeToString(StringPair.serializer(), pair)))
    // For ("k", "v") the expected text is exactly "kv": the first string, then the second, with no
    // separator or class name.
    assertEquals("kv", pair.toString())
  }
}
