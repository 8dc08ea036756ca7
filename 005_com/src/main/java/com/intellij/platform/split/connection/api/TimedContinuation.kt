package com.intellij.platform.split.connection.api

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

internal class TimedContinuation(
    private val connection: SocketConnection,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var startNanos: Long = 0
    var endNanos: Long = 0
    var result: Any? = null
    var label = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        // The sign bit marks a resumed call, so the state machine continues instead of restarting.
        this.label = label or Int.MIN_VALUE
        return connection.runSession(this)
    }
}
