package com.jetbrains.rd.platform.codeWithMe.util

import com.intellij.openapi.diagnostic.Logger

object ThreadUtil {
  private val logger = Logger.getInstance(ThreadUtil::class.java)

  /** Interrupts [thread] and waits up to [timeoutMs] for it to end; a thread does not wait for itself. */
  fun gracefullyJoinThread(thread: Thread, timeoutMs: Long = 5000) {
    thread.interrupt()
    if (thread === Thread.currentThread()) return
    thread.join(timeoutMs)
    if (thread.isAlive) logger.warn("Thread ${thread.name} did not end within $timeoutMs ms")
  }
}
