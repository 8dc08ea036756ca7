/*
 * Starts a connect attempt as a coroutine in the caller's scope, under the task factory's context,
 * and returns its Job for tracking or cancelling.
 */
package com.intellij.platform.split.connection.session

import com.intellij.platform.split.connection.concurrency.LaunchTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class LaunchConnectJob(
  private val connectionManager: ConnectionManager,
  private val delayMs: Long,
  private val timeoutMs: Long,
) {
  /**
   * Each call builds a new ConnectionTask, so repeated calls launch separate attempts.
   */
  fun run(scope: CoroutineScope): Job =
    scope.launch(LaunchTask.TaskFactory.context(), block = ConnectionTask(connectionManager, delayMs, timeoutMs).asSuspendAction())
}
