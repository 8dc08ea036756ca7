/*
 * Suspends the caller for the configured connection delay, unless TurnClient already reports
 * flags.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.config.network.ConnectionTimeoutSettings
import kotlinx.coroutines.delay

internal suspend fun waitForTimeout() {
  // Any non-null flags value returns at once, with no delay.
  if (TurnClient.flags() != null) return
  delay(ConnectionTimeoutSettings.instance.delaySetting().value())
}
