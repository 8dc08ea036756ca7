/*
 * Holds one shared logger whose category is the TransportCreatorRegistry class, created when the
 * object is first used.
 */
package com.jetbrains.rd.platform.codeWithMe.connect.tasks

import com.intellij.openapi.diagnostic.Logger

object RoutingLogHolder {
  val logger: Logger = Logger.getInstance(TransportCreatorRegistry::class.java)
}
