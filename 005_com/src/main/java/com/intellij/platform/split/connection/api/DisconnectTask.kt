/*
 * Runs the connection's session, then marks it ClosedState whether the session returns, throws or
 * is cancelled.
 */
package com.intellij.platform.split.connection.api

import com.intellij.platform.split.connection.observable.ClosedState

private class DisconnectTask(
    private val connection: SocketConnection,
) {
    suspend fun run() {
        try {
            connection.runSession()
        } finally {
            connection.connected.set(ClosedState)
        }
    }
}
