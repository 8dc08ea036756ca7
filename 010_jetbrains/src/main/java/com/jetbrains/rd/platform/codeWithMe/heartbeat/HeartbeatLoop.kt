/*
 * Runs the registry's periodic expiry of clients, passing the registry's own lifetime and its idle
 * timeout or default.
 */
package com.jetbrains.rd.platform.codeWithMe.heartbeat

import com.intellij.platform.split.connection.clients.ClientRegistry as ClientWireRegistry

class HeartbeatLoop(
  private val registry: ClientWireRegistry
) {
  suspend fun run() {
    registry.expireAllPeriodically(registry.lifetime, registry.idleTimeoutOrDefault)
  }
}
