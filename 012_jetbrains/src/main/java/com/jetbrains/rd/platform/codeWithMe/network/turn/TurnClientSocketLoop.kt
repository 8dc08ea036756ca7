package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient
import com.intellij.platform.split.connection.settings.impl.ConnectionSettings as Settings
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.delay

// Waits for the configured timeout, then tears the socket down if it is still alive.
internal suspend fun TurnClient.socketLoop() {
    delay(Settings.instance.socketTimeout().value())

    if (socketLifetime.isAlive) {
        socketLifetime.terminate()
    }
}
