package com.jetbrains.rd.platform.codeWithMe.heartbeat

class HeartbeatLoop(
  private val registry: ClientWireRegistry
) {
  suspend fun run() {
    registry.scheduleWithDelay(registry.lifetime, registry.getMaxDelay())
  }
}
