/*
 * Suspends the caller for the ConnectionTimeouts.SECOND duration, read again on every call.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.config.network.timeouts.ConnectionTimeouts
import kotlinx.coroutines.delay

internal object DelayedTaskLambda {
    suspend fun execute() {
        delay(ConnectionTimeouts.SECOND.get())
    }
}
