/*
 * Holds one shared logger registered under the BufferedChannel class name.
 */
package com.intellij.platform.split.connection.buffered

import com.intellij.openapi.diagnostic.Logger

internal object SessionLoggerHolder {
    val logger: Logger = Logger.getInstance(BufferedChannel::class.java)
}
