/*
 * An Error subtype, so catch blocks for Exception will not catch it.
 */
package com.intellij.platform.split.connection.network.turn

@Suppress("MemberVisibilityCanBePrivate")
class TurnError(message: String?, cause: Throwable? = null) : Error(message, cause)
