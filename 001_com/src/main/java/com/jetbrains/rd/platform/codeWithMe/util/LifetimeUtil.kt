package com.jetbrains.rd.platform.codeWithMe.util

import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration

/**
 * Launches [action] for this lifetime. When the lifetime ends, [onSoftTermination] gets the job first (so the action
 * can wind down by itself), then termination waits up to [timeout] for the job and cancels it if it still runs.
 */
fun Lifetime.launchAndJoinOnTerminationWithSoftCancellation(
  name: String,
  timeout: Duration,
  onSoftTermination: (Job) -> Unit,
  dispatcher: CoroutineContext,
  action: suspend CoroutineScope.() -> Unit
): Job {
  val job = CoroutineScope(dispatcher + CoroutineName(name)).launch(block = action)
  onTermination {
    onSoftTermination(job)
    runBlocking { withTimeoutOrNull(timeout) { job.join() } ?: job.cancel() }
  }
  return job
}
