/*
 * Wraps a pending response future as a suspending function: invoking it suspends until the future
 * completes, then returns the response message.
 */
package com.intellij.platform.split.connection.network.turn

import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.future.await
import org.ice4j.message.Message

internal class SendRequestResponse(
    private val responseFuture: CompletableFuture<Message>
) : suspend (CoroutineScope) -> Message {
    override suspend fun invoke(scope: CoroutineScope): Message {
        return responseFuture.await()
    }
}
