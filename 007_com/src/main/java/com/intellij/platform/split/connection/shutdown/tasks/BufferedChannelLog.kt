/*
 * Logger for this package, registered under BufferedChannel's class.
 */
package com.intellij.platform.split.connection.shutdown.tasks

import com.intellij.openapi.diagnostic.Logger

internal val LOG: Logger = Logger.getInstance(BufferedChannel::class.java)
