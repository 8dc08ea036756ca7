/*
 * Passes the peer address to updatePeerPermissions, then returns the message it was given,
 * unchanged.
 */
package com.intellij.platform.split.connection.network.turn

import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal fun TurnClient.onCreatePermissionResponse(transportPeerAddress: TransportAddress, message: Message): Message {
  updatePeerPermissions(transportPeerAddress)
  return message
}
