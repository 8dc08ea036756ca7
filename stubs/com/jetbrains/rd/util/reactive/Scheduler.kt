// Stand-in for the reactive framework's schedulers (the host framework is not served by any registry).
// A scheduler runs queued actions; invokeOrQueue runs at once when already on the scheduler.
package com.jetbrains.rd.util.reactive

enum class ExecutionOrder { Sequential, OutOfOrder, Unknown }

interface IScheduler {
    val isActive: Boolean
    fun queue(action: () -> Unit)

    fun invokeOrQueue(action: () -> Unit) {
        if (isActive) action() else queue(action)
    }
}

/** Runs every action at once on the calling thread. */
object SynchronousScheduler : IScheduler {
    override val isActive: Boolean get() = true
    override fun queue(action: () -> Unit) = action()
}

fun <T : Any> IOptProperty<T>.valueOrDefault(default: T): T = valueOrNull ?: default
