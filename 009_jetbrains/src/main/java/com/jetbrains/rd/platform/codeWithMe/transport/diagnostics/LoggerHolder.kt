/*
 * Provides a shared file-level logger, registered under the TrafficStatistics class name.
 */
@file:JvmName("LoggerHolder")

package com.jetbrains.rd.platform.codeWithMe.transport.diagnostics

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(TrafficStatistics::class.java)
