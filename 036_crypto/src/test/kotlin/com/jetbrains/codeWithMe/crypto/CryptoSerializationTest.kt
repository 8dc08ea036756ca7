/*
 * Checks that a CredentialsPayload survives JSON and shows its token in toString, and that the
 * StringPair serializer, fetched by reflection, writes the first string before the second.
 */
package com.jetbrains.codeWithMe.crypto

import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class CryptoSerializationTest {
  // The serializer is hidden from source, as generated serializers are; it is reached as the JVM sees it.
  @Suppress("UNCHECKED_CAST")
  private val pairSerializer = Class.forName("com.jetbrains.codeWithMe.crypto.StringPairSerializer")
    .getField("INSTANCE").get(null) as KSerializer<StringPair>

  @Test
  fun credentialsPayloadSurvivesJsonAndPrintsWithEmptyStringTable() {
    val payload = CredentialsPayload("tok", listOf("read", "write"), null)
    val json = Json.encodeToString(CredentialsPayload.serializer(), payload)
    assertEquals(payload, Json.decodeFromString(CredentialsPayload.serializer(), json))
    assertTrue(payload.toString().contains("tok"))
  }

  @Test
  fun stringPairIsWrittenAsTwoStringElementsInOrder() {
    // pairSerializer came from getField("INSTANCE").get(null) with an unchecked cast, so a wrong
    // type would only show up here, at first use.
    val json = Json.encodeToString(pairSerializer, StringPair("a", "b"))
    // The check holds only if "a" is found at all and comes before "b"; the JSON text is the
    // failure message.
    assertTrue(json.indexOf("\"a\"") in 0 until json.indexOf("\"b\""), json)
  }
}
