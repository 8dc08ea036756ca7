/*
 * Defines TurnError, an Error subclass that catch blocks for Exception do not intercept.
 */
package com.jetbrains.rd.platform.codeWithMe.network.turn

public class TurnError(message: String?, cause: Throwable? = null) :
  Error(message, cause)
