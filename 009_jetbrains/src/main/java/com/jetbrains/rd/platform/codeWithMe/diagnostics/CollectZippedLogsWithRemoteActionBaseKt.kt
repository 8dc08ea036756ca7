/*
 * Package-wide logger that actionPerformed uses to report failures during log collection.
 */
@file:JvmName("CollectZippedLogsWithRemoteActionBaseKt")

package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(CollectZippedLogsWithRemoteActionBase::class.java)
