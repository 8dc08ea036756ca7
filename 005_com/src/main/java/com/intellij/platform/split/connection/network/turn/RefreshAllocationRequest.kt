package com.intellij.platform.split.connection.network.turn

import com.intellij.platform.split.connection.network.turn.attribute.TurnAttributeCollector
import org.ice4j.message.Message

/**
 * Updates the allocation lifetime from the refresh response and passes the response on.
 *
 * @param client [TurnClient] to execute this service on
 */
internal class RefreshAllocationRequest(
    private val client: TurnClient
) : suspend (Message) -> Message {
    override suspend fun invoke(message: Message): Message {
        client.updateAllocationLifetime(TurnAttributeCollector.getLifetime(message))
        return message
    }
}
