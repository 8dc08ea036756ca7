// Stand-in for the reactive framework's executor schedulers (the host framework is not served by any registry).
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executor

/** A scheduler queueing its actions on this executor; it is active on the threads running them. */
fun Executor.asRdScheduler(order: ExecutionOrder): IScheduler = ExecutorScheduler(this, order)

private class ExecutorScheduler(private val executor: Executor, val order: ExecutionOrder) : IScheduler {
    private val running = ThreadLocal.withInitial { false }

    override val isActive: Boolean get() = running.get()

    override fun queue(action: () -> Unit) = executor.execute {
        running.set(true)
        try {
            action()
        } finally {
            running.set(false)
        }
    }
}
