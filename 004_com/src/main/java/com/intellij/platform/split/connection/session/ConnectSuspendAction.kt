/*
 * Runs one connect attempt by passing the stored delay and timeout to the connection manager.
 */
package com.intellij.platform.split.connection.session

internal class ConnectSuspendAction(
  private val connectionManager: ConnectionManager,
  private val delayMs: Long,
  private val timeoutMs: Long,
) {
  suspend fun run() {
    connectionManager.connect(delayMs, timeoutMs)
  }
}
