/*
 * Tests ConnectionStateTracker through a subclass that records every state passed to handleState.
 * The scope runs Unconfined under a SupervisorJob, and its exception handler completes failures
 * with the first uncaught error. From the starting NotConnected, a repeated Connecting is handed
 * on once. A return to NotConnected fails with IllegalStateException and keeps Connecting as the
 * state.
 */
package com.jetbrains.rd.platform.codeWithMe.connectionstate

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ConnectionStateTrackerTest {
  private val failures = CompletableDeferred<Throwable>()
  /**
   * The SupervisorJob keeps one failing child from cancelling the scope, and only the first
   * failure completes the deferred.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> failures.complete(e) })

  // kept outside the tracker: the tracker hands its first state over while it is still being built
  private val handled = CopyOnWriteArrayList<ConnectionStateKind>()

  private inner class Tracker : ConnectionStateTracker(scope) {
    override val tag = "test"
    override suspend fun handleState(state: ConnectionStateKind) { handled += state }
    override suspend fun stop(exitCode: Int, message: String?) {}
  }

  @Test
  fun `tracker hands each accepted state to handleState`() = runBlocking {
    val tracker = Tracker()
    tracker.emitState(ConnectionStateKind.Connecting)
    tracker.emitState(ConnectionStateKind.Connecting)
    tracker.emitState(ConnectionStateKind.Declined)
    withTimeout(5000) { tracker.stateFlow.first { it == ConnectionStateKind.Declined } }
    // handled is filled by handleState, not by the flow, so it is polled separately until it holds
    // three entries.
    withTimeout(5000) { while (handled.size < 3) kotlinx.coroutines.delay(10) }
    // Three emits plus the initial NotConnected give three entries, not four, because the
    // duplicate Connecting is handed on once.
    assertEquals(listOf(ConnectionStateKind.NotConnected, ConnectionStateKind.Connecting, ConnectionStateKind.Declined), handled)
    scope.cancel()
  }

  @Test
  fun `going back to not connected is refused`() = runBlocking {
    val tracker = Tracker()
    tracker.emitState(ConnectionStateKind.Connecting)
    tracker.emitState(ConnectionStateKind.NotConnected)
    // The refusal surfaces as an uncaught exception in the scope, which the handler passes to
    // failures.
    assertIs<IllegalStateException>(withTimeout(5000) { failures.await() })
    // The refused transition leaves the state at Connecting.
    assertEquals(ConnectionStateKind.Connecting, tracker.awaitState())
    scope.cancel()
  }
}
