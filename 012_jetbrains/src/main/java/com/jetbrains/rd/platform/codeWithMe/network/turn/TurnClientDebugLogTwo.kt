/*
 * Invoking this object logs a debug entry through TurnClient's logger, guarded so nothing is
 * written unless debug level is on.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnClient

internal object TurnClientDebugLogTwo {
    operator fun invoke() {
        if (TurnClient.logger.isDebugEnabled) {
            TurnClient.logger.debug("")
        }
    }
}
