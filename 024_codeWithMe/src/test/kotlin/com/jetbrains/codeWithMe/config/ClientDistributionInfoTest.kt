/*
 * Reads a client distribution descriptor from fixed JSON, checks its nested and converted fields,
 * and checks that writing it and reading it again gives an equal value. It also checks that a
 * connection descriptor missing a required field is rejected.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ClientDistributionInfoTest {
  /**
   * The JSON is joined from three raw strings. clientUrl and jreBuild are explicit nulls, and
   * clientFlavors is a string array that decodes to a set of Capability.
   */
  private val json = """{"productName":"P","productVersion":"1.0","clientArchive":{"url":"https://example.invalid/c.tar.gz","checksum":"abc"},""" +
    """"clientBuild":"241.1","clientId":"id","clientUrl":null,"jreBuild":null,"archives":[{"url":"https://example.invalid/x.zip"}],""" +
    """"remoteSettings":{"values":{"k":"v"}},"clientFlavors":["linux"]}"""

  @Test
  fun `descriptor is read from JSON and written back unchanged`() {
    val info = Json.decodeFromString(ClientDistributionInfo.serializer(), json)
    assertEquals(ArtifactInfo("https://example.invalid/c.tar.gz", "abc"), info.clientArchive)
    assertEquals(setOf(Capability("linux")), info.clientFlavors)
    assertEquals(mapOf("k" to "v"), info.remoteSettings?.values)
    assertEquals(info, Json.decodeFromString(ClientDistributionInfo.serializer(), Json.encodeToString(ClientDistributionInfo.serializer(), info)))
  }

  @Test
  fun `connection descriptor without its required target is rejected`() {
    val text = """{"name":"n","id":"i","kind":"direct","source":{"url":"u"}}"""
    assertFailsWith<SerializationException> { Json.decodeFromString(ConnectionInfo.serializer(), text) }
    // dropLast(1) removes the closing brace so the target object can be appended, giving the same
    // descriptor plus the one field it lacked.
    val ok = Json.decodeFromString(ConnectionInfo.serializer(), text.dropLast(1) + ""","target":{"url":"t"}}""")
    assertEquals(ConnectionKind("direct"), ok.kind)
  }
}
