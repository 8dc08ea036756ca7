/*
 * Checks that the serializer from SerializerProvider, given null, writes a SessionConfig as flat
 * JSON. The fields come in a fixed order, the roles appear as a string array and no tags key is
 * written, and the text reads back equal to the original.
 */
package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.session.Capability
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class SessionConfigTest {
  @Test
  fun providerSerializerRoundTripsTheConfigAndLeavesTagsOutWhenAbsent() {
    val serializer = SerializerProvider(null).getSerializer()
    val config = SessionConfig("h", "u", "p", "db", "s", setOf(Capability("admin")))
    val text = Json.encodeToString(serializer, config)
    assertEquals("""{"host":"h","username":"u","password":"p","database":"db","schema":"s","roles":["admin"]}""", text)
    assertEquals(config, Json.decodeFromString(serializer, text))
  }

  @Test
  fun emptyStringTableGivesEmptyStrings() {
    assertEquals(listOf("", "", "", "", ""), listOf(Constants.stringZero, Constants.stringOne, Constants.stringTwo, Constants.stringThree, Constants.stringFour))
  }
}
