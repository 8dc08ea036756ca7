package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.platform.codeWithMe.config.settings.Settings
import com.jetbrains.rd.util.lifetime.isAlive
import kotlinx.coroutines.delay

// Waits for the configured timeout, then tears the socket down if it is still alive.
internal suspend fun TurnClient.socketLoop() {
    delay(Settings.instance.socketTimeout().value())

    if (socketLifetime.isAlive) {
        socketLifetime.terminate()
    }
}
