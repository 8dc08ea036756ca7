/*
 * Launches socketLoop in the background on socketLifetime and returns its Job; after the timeout,
 * that loop terminates the same lifetime.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.openapi.rd.util.launchBackground
import kotlinx.coroutines.Job

internal fun TurnClient.startSocketLoop(): Job = socketLifetime.launchBackground {
    socketLoop()
}
