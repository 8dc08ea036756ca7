/*
 * Shares one logger, registered under ClientSession's class, through the Java class LoggerHolder.
 */
@file:JvmName("LoggerHolder")

package com.jetbrains.rd.platform.codeWithMe.connection

import com.intellij.openapi.diagnostic.Logger

val logger: Logger = Logger.getInstance(ClientSession::class.java)
