/*
 * Declares a sealed status type; each implementation, confined to this package and module,
 * supplies a text description.
 */
package com.intellij.platform.split.connection.state2

sealed interface ConnectionStatus
{
  fun describe():String
}
