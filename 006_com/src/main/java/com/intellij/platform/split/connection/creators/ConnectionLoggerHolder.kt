/*
 * Holds one shared logger registered under the TransportConnectorImpl class name.
 */
package com.intellij.platform.split.connection.creators

import com.intellij.openapi.diagnostic.Logger

internal object ConnectionLoggerHolder {
    val logger: Logger = Logger.getInstance(TransportConnectorImpl::class.java)
}
