// Stand-in for the reactive framework's single-thread scheduler (the host framework is not served by any registry).
// Runs the queued actions in order on one daemon thread of the given name, until the lifetime ends.
package com.jetbrains.rd.util.threading

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import java.util.concurrent.Executors

class SingleThreadScheduler(lifetime: Lifetime, name: String) : IScheduler {
  @Volatile
  private var thread: Thread? = null
  private val executor = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true; thread = this } }

  init {
    lifetime.onTermination { executor.shutdown() }
  }

  override val isActive: Boolean get() = Thread.currentThread() === thread

  override fun queue(action: () -> Unit) = executor.execute(action)
}
