// A protocol scheduler comes with a background scheduler running its work in order off the protocol thread.
package com.jetbrains.rd.platform.protocol

import com.jetbrains.rd.util.reactive.ExecutionOrder
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.threading.asRdScheduler
import java.util.concurrent.Executors

class RdDispatcher(val scheduler: IScheduler) {
    val backgroundScheduler: IScheduler get() = background
}

private val background: IScheduler = Executors.newSingleThreadExecutor { Thread(it, "RdDispatcher background").apply { isDaemon = true } }
    .asRdScheduler(ExecutionOrder.Sequential)

val IScheduler.asRdDispatcher: RdDispatcher get() = RdDispatcher(this)
