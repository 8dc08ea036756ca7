/*
 * Checks that waitForPollInterval waits for the turnPollInterval currently set in
 * ConnectionSettings, not for a value read earlier.
 */
package com.intellij.platform.split.connection.settings.impl

import com.intellij.platform.split.connection.network.turn.waitForPollInterval
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.measureTime

class ConnectionSettingsTest {
  @Test
  fun `an interval set in the settings is what the connection code waits`() {
    val saved = ConnectionSettings.turnPollInterval
    ConnectionSettings.turnPollInterval = 30.milliseconds
    try {
      val waited = measureTime { runBlocking { waitForPollInterval(this) } }
      // Waiting less than the saved value shows that the 30 ms setting was used rather than the
      // previous one.
      assertTrue(waited >= 30.milliseconds && waited < saved, "waited $waited")
    }
    finally {
      ConnectionSettings.turnPollInterval = saved
    }
  }
}
