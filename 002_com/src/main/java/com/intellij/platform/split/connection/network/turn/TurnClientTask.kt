package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.settings.impl.ConnectionSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Suspends for the interval configured in the connection settings.
internal val waitForPollInterval: suspend CoroutineScope.() -> Unit = {
  delay(ConnectionSettings.pollInterval().get())
}
