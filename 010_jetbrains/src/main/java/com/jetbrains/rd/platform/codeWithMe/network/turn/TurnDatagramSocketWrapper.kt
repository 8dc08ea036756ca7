/*
 * Provides one logger shared across this package, registered under the category of the imported
 * TurnDatagramSocketWrapper class.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.intellij.platform.split.connection.network.turn.TurnDatagramSocketWrapper
import com.intellij.openapi.diagnostic.Logger

internal val logger: Logger = Logger.getInstance(TurnDatagramSocketWrapper::class.java)
