/*
 * Logger registered under FileTransmissionHandler's class, shared across this package.
 */
@file:JvmName("FileTransmissionHandlerKt")

package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger

internal val LOG = Logger.getInstance(FileTransmissionHandler::class.java)
