/*
 * Checks that a DistributionInfo survives a JSON encode and decode with kotlinx.serialization and
 * compares equal.
 */
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.serialization.json.Json

class DistributionInfoTest {
  @Test
  fun distributionInfoRoundTrips() {
    // Both JRE URLs are null, so the round trip also checks that nullable fields come back as
    // null. The list, map and set are not empty.
    val info = DistributionInfo(
      version = "1", platform = "linux", clientDistribution = ArtifactInfo("https://a/c.zip", "sha"),
      downloadUrl = "https://a/d", compatibleClientUrl = "c", jreUrl = null, compatibleJreUrl = null,
      extraFiles = listOf(ArtifactInfo("https://a/x")), checksum = RemoteSettings(mapOf("sha" to "1")),
      tags = setOf(Capability("t")),
    )
    assertEquals(info, Json.decodeFromString(DistributionInfo.serializer(), Json.encodeToString(DistributionInfo.serializer(), info)))
  }
}
