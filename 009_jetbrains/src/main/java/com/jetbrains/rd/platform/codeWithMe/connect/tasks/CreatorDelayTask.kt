/*
 * Waits for the configured connection timeout before returning, but returns at once when
 * TransportInfo.guardMarkers() gives null.
 */
package com.jetbrains.rd.platform.codeWithMe.connect.tasks

import com.jetbrains.rd.platform.codeWithMe.settings.timeout.ConnectionTimeoutSettings
import kotlinx.coroutines.delay

internal class CreatorDelayTask {
  public suspend fun run() {
    if (TransportInfo.guardMarkers() == null) {
      return
    }
    delay(ConnectionTimeoutSettings.Instance.timeout().value())
  }
}
