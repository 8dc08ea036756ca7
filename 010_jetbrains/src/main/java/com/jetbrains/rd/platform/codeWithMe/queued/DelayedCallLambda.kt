package com.jetbrains.rd.platform.codeWithMe.queued

import kotlinx.coroutines.CoroutineScope

// Coroutine body that waits on the session closer for the given delay.
private class DelayedCallLambda(private val sessionCloser: SessionCloser, private val delay: Long) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    sessionCloser.awaitDelay(delay)
  }
}
