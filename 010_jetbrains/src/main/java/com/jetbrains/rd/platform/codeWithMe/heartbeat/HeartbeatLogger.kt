@file:JvmName("HeartbeatLogger")

package com.jetbrains.rd.platform.codeWithMe.heartbeat

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(ClientWireRegistry::class.java)
