/*
 * Reacts to a channel-bind response by fetching the client's channel record for the configured
 * number and peer, marking it active and restarting its lifetime from now. The message is returned
 * as is.
 */
package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.data.ChannelInfo
import com.intellij.platform.split.connection.network.turn.data.ChannelState
import org.ice4j.TransportAddress
import org.ice4j.message.Message

internal class ChannelBindTurnRequest(
  private val turnClient: TurnClient,
  private val channelNumber: Char,
  private val peerAddress: TransportAddress
) : suspend (Message) -> Message {

  override suspend fun invoke(message: Message): Message {
    val channelInfo: ChannelInfo = turnClient.getOrPutChannelInfo(channelNumber, peerAddress)
    channelInfo.state.set(ChannelState.ACTIVE)
    channelInfo.updateChannelLifetimeFromNow()
    return message
  }
}
