/*
 * Holds one shared logger whose category comes from ConnectionClass, not this object.
 */
package com.intellij.platform.split.connection.session

import com.intellij.openapi.diagnostic.Logger

internal object ConnectionLog {
  val LOG: Logger = Logger.getInstance(ConnectionClass::class.java)
}
