package com.jetbrains.rd.platform.codeWithMe.network.turn

internal object TurnClientDebugLogTwo {
    operator fun invoke() {
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug("")
        }
    }
}
