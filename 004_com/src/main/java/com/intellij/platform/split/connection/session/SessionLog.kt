/*
 * Holds one shared logger whose category comes from the SocketConnection class.
 */
package com.intellij.platform.split.connection.session

import com.intellij.openapi.diagnostic.Logger

internal object SessionLog {
  val LOG: Logger = Logger.getInstance(SocketConnection::class.java)
}
