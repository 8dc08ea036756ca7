/*
 * JSON tests of model descriptors. PeerInfo decodes from a name alone, with alias null, and is
 * read through Aliased. NamedAlias writes both fields. HostInfo round-trips with only name and url
 * set. ConnectionInfo writes URIs as strings, HideableString and Capability as bare strings, and
 * each SitePair as name, first and second.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.linkage.Aliased
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.session.Capability
import java.net.URI
import kotlinx.serialization.json.Json
import kotlin.test.Test
import kotlin.test.assertEquals

class PeerAndHostInfoTest {
  @Test
  fun `peers travel by name with an optional alias`() {
    val peer: Aliased = Json.decodeFromString(PeerInfo.serializer(), """{"name":"bob"}""")
    assertEquals("bob", peer.name)
    assertEquals(null, peer.alias)
    assertEquals("""{"name":"n","alias":"a"}""", Json.encodeToString(NamedAlias.serializer(), NamedAlias("n", "a")))
  }

  @Test
  fun `host info keeps only the name required`() {
    // Every other HostInfo field stays at its default; equality after the round trip shows those
    // defaults come back.
    val host = HostInfo("h", url = "https://host.example")
    assertEquals(host, Json.decodeFromString(HostInfo.serializer(), Json.encodeToString(HostInfo.serializer(), host)))
  }

  @Test
  fun `connection info round-trips with its relay data and server pairs`() {
    val info = ConnectionInfo("id", serverUri = URI("https://join.example/id"), gatewayUri = URI("https://listen.example/id"),
      capabilities = setOf(Capability("f")), projects = listOf(SitePair("turn:t.example", HideableString("u"), HideableString("p"))),
      settings = HideableString("owner"))
    val text = Json.encodeToString(ConnectionInfo.serializer(), info)
    // Properties appear in declaration order, and the nested SitePair writes its two hideable
    // values as first and second.
    assertEquals("""{"name":"id","serverUri":"https://join.example/id","gatewayUri":"https://listen.example/id","capabilities":["f"],"projects":[{"name":"turn:t.example","first":"u","second":"p"}],"settings":"owner"}""", text)
    assertEquals(info, Json.decodeFromString(ConnectionInfo.serializer(), text))
  }
}
