/*
 * Wraps the transport creation and readiness timeouts from ConnectionSettings as ConnectionSetting
 * objects.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.settings.impl.ConnectionSetting
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import kotlin.time.Duration

/** Timeouts of transport creation, read from the connection settings. */
internal class ConnectionDefaults private constructor() {
  companion object {
    /**
     * Each call builds a new setting, and ConnectionSettings is read only inside the lambda, not
     * when this function runs.
     */
    fun transportCreationTimeout(): ConnectionSetting<Duration> = ConnectionSetting { ConnectionSettings.transportCreationTimeout }
    fun transportReadyTimeout(): ConnectionSetting<Duration> = ConnectionSetting { ConnectionSettings.transportReadyTimeout }
  }
}
