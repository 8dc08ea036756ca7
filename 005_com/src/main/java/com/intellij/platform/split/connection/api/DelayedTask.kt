/*
 * Suspends the calling coroutine for the current reconnect delay, reading the setting anew on each
 * run.
 */
package com.intellij.platform.split.connection.api

import com.intellij.platform.split.connection.settings.client.timeouts.ReconnectTimeout
import kotlinx.coroutines.delay

private class DelayedTask {
    suspend fun run() {
        val timeout = ReconnectTimeout.delaySetting().get()

        delay(timeout)
    }
}
