/*
 * Tests a ConnectionStateManager subclass that records each state passed to onStateChanged and
 * captures the terminate call. Exceptions thrown in the manager's scope reach failures through the
 * scope's exception handler. Dispatchers.Unconfined runs coroutines started there in the caller's
 * thread until their first suspension.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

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

class ConnectionStateManagerTest {
  private val failures = CompletableDeferred<Throwable>()
  /**
   * SupervisorJob keeps one failed child from cancelling the whole scope, and failures completes
   * only with the first exception.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined + CoroutineExceptionHandler { _, e -> failures.complete(e) })

  private inner class Manager : ConnectionStateManager(scope) {
    val seen = CopyOnWriteArrayList<ConnectionStateKind>()
    val terminated = CompletableDeferred<Pair<Int, String?>>()
    override suspend fun onStateChanged(state: ConnectionStateKind) { seen += state }
    override fun getComponentName() = "test"
    override suspend fun terminate(exitCode: Int, message: String?) { terminated.complete(exitCode to message) }
  }

  @Test
  fun `connecting then connected is published and a repeated state is dropped`() = runBlocking {
    val manager = Manager()
    manager.publishState(ConnectionStateKind.Connecting)
    manager.publishState(ConnectionStateKind.Connected)
    // The repeated Connected is expected not to reach onStateChanged, as the list asserted below
    // shows.
    manager.publishState(ConnectionStateKind.Connected)
    manager.publishState(ConnectionStateKind.Closed)
    // Waits until Closed is visible in publicState before reading seen, so the list is complete.
    withTimeout(5000) { manager.publicState.first { it == ConnectionStateKind.Closed } }
    assertEquals(listOf(ConnectionStateKind.Connecting, ConnectionStateKind.Connected, ConnectionStateKind.Closed), manager.seen)
    scope.cancel()
  }

  @Test
  fun `terminated ends the session and no state may follow it`() = runBlocking {
    val manager = Manager()
    manager.publishState(ConnectionStateKind.Connecting)
    manager.publishState(ConnectionStateKind.Faulted)
    manager.publishState(ConnectionStateKind.Terminated(3, "bye"))
    // Publishing Terminated(3, "bye") is expected to call terminate with exit code 3 and message
    // "bye".
    assertEquals(3 to "bye", withTimeout(5000) { manager.terminated.await() })
    withTimeout(5000) { manager.publicState.first { it is ConnectionStateKind.Terminated } }
    // A state after Terminated is expected to fail with IllegalStateException inside the scope,
    // reported through failures, while the current state stays Terminated.
    manager.publishState(ConnectionStateKind.Connecting)
    assertIs<IllegalStateException>(withTimeout(5000) { failures.await() })
    assertIs<ConnectionStateKind.Terminated>(manager.getCurrentState())
    scope.cancel()
  }
}
