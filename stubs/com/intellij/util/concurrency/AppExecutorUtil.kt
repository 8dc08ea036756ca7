// Stand-in for the host platform's shared application executor (the host platform is not served by any registry).
package com.intellij.util.concurrency

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
    private val appExecutor: ExecutorService = Executors.newCachedThreadPool { runnable ->
        Thread(runnable, "ApplicationPool").apply { isDaemon = true }
    }

    @JvmStatic
    fun getAppExecutorService(): ExecutorService = appExecutor
}
