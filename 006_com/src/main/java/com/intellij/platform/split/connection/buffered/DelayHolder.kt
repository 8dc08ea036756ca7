/*
 * Stores one delay, starting at zero, in an atomic reference so every thread reads the latest
 * value set.
 */
package com.intellij.platform.split.connection.buffered

import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Duration

/**
 * Keeps track of the current delay.
 */
internal class DelayHolder : DelayStore {
    /**
     * Holds zero until setDelay is first called.
     */
    private val delayRef = AtomicReference(Duration.ZERO)

    override fun getDelay(): Duration {
        return delayRef.get()
    }

    override fun setDelay(delay: Duration) {
        delayRef.set(delay)
    }
}
