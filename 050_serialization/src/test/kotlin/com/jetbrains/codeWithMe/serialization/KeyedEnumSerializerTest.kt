/*
 * Defines a small KeyedEnum whose keys differ from the constant names. It checks that
 * KeyedEnumSerializer writes and reads the key, and that an unknown key, or a constant's name used
 * as a key, decodes to the given default.
 */
package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class KeyedEnumSerializerTest {
  enum class Mode(private val key: String) : KeyedEnum {
    DIRECT("direct"), RELAY("relay-v2"), UNKNOWN("?");
    override fun serialKey() = key
  }

  object ModeSerializer : KeyedEnumSerializer<Mode>(Mode.values(), Mode.UNKNOWN)

  @Test
  fun writesTheKeyAndReadsItBack() {
    assertEquals("\"relay-v2\"", Json.encodeToString(ModeSerializer, Mode.RELAY))
    assertEquals(Mode.RELAY, Json.decodeFromString(ModeSerializer, "\"relay-v2\""))
  }

  @Test
  fun unknownKeyAndConstantNameFallBackToTheDefault() {
    assertEquals(Mode.UNKNOWN, Json.decodeFromString(ModeSerializer, "\"tunnel\""))
    assertEquals(Mode.UNKNOWN, Json.decodeFromString(ModeSerializer, "\"RELAY\""))
  }
}
