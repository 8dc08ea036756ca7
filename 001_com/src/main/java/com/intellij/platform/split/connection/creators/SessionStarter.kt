/*
 * Asks the connection handle for a provider and connects through it, returning the resulting
 * connection info.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.impl.channel.info.ConnectionInfo
import com.intellij.platform.split.connection.socket.ConnectionProvider

internal class SessionStarter(private val host: ConnectionHandle) {
  suspend fun start(): ConnectionInfo {
    // The provider is requested from the handle on every call rather than kept in a field.
    val provider: ConnectionProvider = host.connectionProvider()
    return provider.connect()
  }
}
