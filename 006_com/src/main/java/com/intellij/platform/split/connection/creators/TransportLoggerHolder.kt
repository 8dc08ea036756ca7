/*
 * Holds one shared logger registered under the TransportCreatorRegistry class name.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.Logger

internal object TransportLoggerHolder {
    val logger: Logger = Logger.getInstance(TransportCreatorRegistry::class.java)
}
