package com.jetbrains.rd.platform.codeWithMe.transport

import com.jetbrains.rd.platform.codeWithMe.settings.timeout.ConnectionTimeoutSettings
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.delay

internal class LifetimeTerminator(private val definition: LifetimeDefinition) {
  // Waits for the configured timeout (when the guard is present), then terminates the lifetime.
  public suspend fun run() {
    if (TransportEndpoint.guardToken() != null) {
      delay(ConnectionTimeoutSettings.Instance.timeout().value())
    }
    definition.terminate()
  }
}
