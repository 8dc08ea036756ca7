package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import org.ice4j.message.Message

internal class RefreshWithNonceResponse(
  private val turnClient: TurnClient
) {
    // Records the lifetime granted in the response and hands the response on unchanged
    suspend operator fun invoke(
      message: Message
    ): Message {
      turnClient.updateAllocationLifetime(TurnAttributeCollector.getLifetime(message))
      return message
    }
}
