package com.jetbrains.rd.platform.codeWithMe.network.turn

internal object TurnClientDebugLogOne {
    operator fun invoke() {
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug("")
        }
    }
}
