package com.jetbrains.rd.platform.codeWithMe.network.turn

import kotlinx.coroutines.future.await
import org.ice4j.message.Message
import java.util.concurrent.CompletableFuture

internal class TurnClientSendRequestResponse(private val responseFuture: CompletableFuture<Message>) {
  // Suspends until the pending TURN request has been answered.
  suspend operator fun invoke(): Message {
    return responseFuture.await<Message>()
  }
}
