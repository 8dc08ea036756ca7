/*
 * Holds one logger, obtained for the transport class, reachable as a property or a function.
 */
package com.jetbrains.rd.platform.codeWithMe.transport2

import com.intellij.openapi.diagnostic.Logger

internal object Log {
  val logger: Logger = Logger.getInstance(CodeWithMeTransport::class.java)
  fun logger(): Logger = logger
}
