package com.intellij.platform.split.connection.session

import com.intellij.platform.split.connection.channel.DisconnectedState

internal class DisconnectSuspendAction(private val connection: SocketConnection) {
  // The connection is marked disconnected whether the loop ends normally or fails.
  suspend fun run() {
    try {
      connection.connectLoop()
    }
    catch (t: Throwable) {
      connection.connected.set(DisconnectedState)
      throw t
    }
    connection.connected.set(DisconnectedState)
  }
}
