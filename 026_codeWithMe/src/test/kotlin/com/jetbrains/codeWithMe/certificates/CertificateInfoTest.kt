/*
 * Round-trips a CertificateInfo through JSON and checks that ConnectionSettings refuses an object
 * that lacks a required field.
 */
package com.jetbrains.codeWithMe.certificates

import com.jetbrains.codeWithMe.session.Capability
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class CertificateInfoTest {
  @Test
  fun `certificate info is written and read back`() {
    val info = CertificateInfo("n", "/p", "x509", "here", "me", setOf(Capability("sign")), listOf(ParticipantInfo("a", token = "t")))
    assertEquals(info, Json.decodeFromString(CertificateInfo.serializer(), Json.encodeToString(CertificateInfo.serializer(), info)))
  }

  @Test
  fun `settings without their entries are rejected`() {
    // The object holds only tags and name, so a required field is absent and decoding throws
    // SerializationException instead of filling in a default.
    assertFailsWith<SerializationException> { Json.decodeFromString(ConnectionSettings.serializer(), """{"tags":[],"name":"n"}""") }
  }
}
