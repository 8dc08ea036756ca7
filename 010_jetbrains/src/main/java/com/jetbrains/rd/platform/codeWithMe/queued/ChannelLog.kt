/*
 * Holds one logger, registered under QueuedChannel's class, as property and call.
 */
package com.jetbrains.rd.platform.codeWithMe.queued

import com.intellij.openapi.diagnostic.Logger

internal object ChannelLog {
  val logger: Logger = Logger.getInstance(QueuedChannel::class.java)
  fun logger(): Logger = logger
}
