/*
 * Wraps a wire dispatch helper so each dispatched action runs under the connection's explicit
 * client id, and reroutes EDT-bound work to the connection's thread scheduler when one exists.
 * Every other helper member goes straight to the delegate.
 */
package com.intellij.platform.split.connection.dispatch

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.reactive.IScheduler

class ClientScopedDispatcher internal constructor(
  private val delegate: IRdWireableDispatchHelper,
  private val context: ConnectionContext,
) : IRdWireableDispatchHelper by delegate {
  override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
    var targetScheduler = scheduler
    if (scheduler == EdtScheduler) {
      targetScheduler = context.getThreadScheduler() ?: scheduler
    }

    // No explicit scheduler: fall back to the thread scheduler when the protocol runs on the EDT
    if (targetScheduler == null && ConnectionContext.getConnection(context).protocol?.scheduler == EdtScheduler) {
      // Reaching here means scheduler was null too, so without a thread scheduler the target stays
      // null.
      targetScheduler = context.getThreadScheduler() ?: scheduler
    }

    // The client id is set inside the dispatched lambda, so it holds on whichever thread runs the
    // action.
    delegate.dispatch(targetScheduler) { runWithClientId(context, action) }
  }

  private companion object {
    private fun runWithClientId(context: ConnectionContext, action: () -> Unit) {
      ClientId.withExplicitClientId(ConnectionContext.getClientId(context)) {
        invokeAction(action)
      }
    }

    private fun invokeAction(action: () -> Unit) {
      action()
    }
  }
}
