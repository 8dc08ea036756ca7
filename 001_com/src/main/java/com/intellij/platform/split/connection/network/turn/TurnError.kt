/*
 * Extends java.lang.Error, so handlers catching only Exception miss it.
 */
package com.intellij.platform.split.connection.network.turn

class TurnError(message: String?, cause: Throwable? = null) : java.lang.Error(message, cause)
