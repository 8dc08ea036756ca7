/*
 * Invoking this object writes a debug entry to TurnClient's logger, but only while debug logging
 * is enabled.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient

internal object TurnClientDebugLogOne {
    operator fun invoke() {
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug("")
        }
    }
}
