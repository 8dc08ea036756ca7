package com.jetbrains.rd.platform.codeWithMe.heartbeat

import com.intellij.openapi.diagnostic.Logger

object HeartbeatLogger {
  val logger: Logger = Logger.getInstance(ClientWireRegistry::class.java)
}
