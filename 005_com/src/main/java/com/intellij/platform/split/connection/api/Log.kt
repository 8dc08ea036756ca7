/*
 * Holds a private logger registered under the ConnectionService class.
 */
package com.intellij.platform.split.connection.api

import com.intellij.openapi.diagnostic.Logger

object Log {
    private val log = Logger.getInstance(
        ConnectionService::class.java
    )
}
