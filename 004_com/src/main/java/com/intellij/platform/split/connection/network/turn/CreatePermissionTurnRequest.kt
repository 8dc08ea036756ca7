/*
 * Handles a create-permission response by refreshing the client's permissions for the configured
 * peer address. The message itself passes through unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class CreatePermissionTurnRequest(
  private val turnClient: TurnClient,
  private val transportPeerAddress: TransportAddress
) : suspend (Message) -> Message {

  override suspend fun invoke(message: Message): Message {
    turnClient.updatePeerPermissions(transportPeerAddress)
    return message
  }
}
