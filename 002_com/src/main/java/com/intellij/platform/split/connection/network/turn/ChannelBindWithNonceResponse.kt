/*
 * Does the same as onChannelBindResponse: it fetches the channel record for the number and peer,
 * marks it ACTIVE and refreshes its lifetime from now. The same message is returned.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelState
import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal fun TurnClient.onChannelBindWithNonceResponse(channelNumber: Char, peerAddress: TransportAddress, message: Message): Message {
  val channelInfo = getOrPutChannelInfo(channelNumber, peerAddress)

  channelInfo.state.set(ChannelState.ACTIVE)
  channelInfo.updateChannelLifetimeFromNow()
  return message
}
