/*
 * Handles an allocate response by passing the message to the TURN client's allocation activation,
 * then returning it unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.message.Message

internal class AllocateTurnRequest(
  private val turnClient: TurnClient
) : suspend (Message) -> Message {

  override suspend fun invoke(message: Message): Message {
    turnClient.activateAllocationFromSuccessResponse(message)
    return message
  }
}
