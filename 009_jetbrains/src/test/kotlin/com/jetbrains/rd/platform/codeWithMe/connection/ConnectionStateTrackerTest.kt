/*
 * Checks that an exception from handleState becomes a Terminated state with exit code −1 and the
 * exception's message. That state is passed to handleState again and is also what awaitState
 * returns.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals

class ConnectionStateTrackerTest {
  /**
   * SupervisorJob keeps a failing child from cancelling the scope. Unconfined starts the work on
   * the caller's thread.
   */
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)
  private val terminal = CompletableDeferred<ConnectionStateKind>()

  private inner class Tracker : ConnectionStateTracker(scope) {
    override val tag = "test"
    override suspend fun handleState(state: ConnectionStateKind) {
      // Throws on Connected to trigger the failure path.
      if (state is ConnectionStateKind.Connected) throw IllegalArgumentException("handler broke")
      if (state is ConnectionStateKind.Terminated) terminal.complete(state)
    }
    override suspend fun terminate(exitCode: Int, message: String?) {}
  }

  @Test
  fun `a failing state handler terminates the connection with its message`() = runBlocking {
    val tracker = Tracker()
    tracker.emitState(ConnectionStateKind.Connecting)
    tracker.emitState(ConnectionStateKind.Connected)
    // Waits up to 5000 ms for the handler to receive the terminal state.
    assertEquals(ConnectionStateKind.Terminated(-1, "handler broke"), withTimeout(5000) { terminal.await() })
    assertEquals(ConnectionStateKind.Terminated(-1, "handler broke"), tracker.awaitState())
    // Cancels the scope so the tracker's coroutines do not outlive the test.
    scope.cancel()
  }
}
