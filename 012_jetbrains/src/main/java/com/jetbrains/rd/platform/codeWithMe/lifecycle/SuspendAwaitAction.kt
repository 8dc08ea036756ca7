/*
 * Suspends the caller until the owner's awaitable produces a frame, then returns that frame
 * unchanged.
 */
package com.jetbrains.rd.platform.codeWithMe.lifecycle

import com.jetbrains.rd.platform.codeWithMe.channel.Awaitable
import com.jetbrains.rd.platform.codeWithMe.channel.model.Frame
import kotlinx.coroutines.CoroutineScope

internal class SuspendAwaitAction(private val owner: FeatureFlags) {
    /**
     * Suspends until the owner's awaitable yields a frame.
     */
    suspend fun invoke(scope: CoroutineScope): Frame {
        // The awaitable is fetched anew on every invoke rather than cached in a field.
        val awaitable: Awaitable = owner.awaiter()
        return awaitable.await()
    }
}
