/*
 * Passes an Allocate response to activateAllocationFromSuccessResponse, then returns that same
 * message object.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

internal fun TurnClient.onAllocateResponse(message: Message): Message {
  activateAllocationFromSuccessResponse(message)
  return message
}
