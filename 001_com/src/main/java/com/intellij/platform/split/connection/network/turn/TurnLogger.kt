/*
 * Provides a file-private logger in TurnDatagramSocketWrapper's category, with a JVM facade class
 * named TurnDatagramSocketWrapperKt.
 */
@file:JvmName("TurnDatagramSocketWrapperKt")

package com.intellij.platform.split.connection.network.turn

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger

private val logger: Logger = logger<TurnDatagramSocketWrapper>()
