/*
 * Holds one logger, registered under FrameTransport's class, for transport-package messages.
 */
package com.jetbrains.rd.platform.codeWithMe.transport

import com.intellij.openapi.diagnostic.Logger

internal object TransportLog {
  val logger: Logger = Logger.getInstance(FrameTransport::class.java)
  fun logger(): Logger = logger
}
