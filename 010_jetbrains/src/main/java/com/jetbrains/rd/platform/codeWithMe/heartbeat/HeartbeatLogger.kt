/*
 * Provides one shared logger, created with the client registry class as its category, so its
 * messages are filed under that class.
 */
package com.jetbrains.rd.platform.codeWithMe.heartbeat

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.clients.ClientRegistry as ClientWireRegistry

object HeartbeatLogger {
  val logger: Logger = Logger.getInstance(ClientWireRegistry::class.java)
}
