/*
 * Wraps a dispatch helper and delegates every member to it except dispatch. Dispatch may swap in
 * the owner's EDT scheduler override before forwarding the action, wrapped in DispatchAction.
 */
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.framework.base.IRdWireableDispatchHelper
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.reactive.IScheduler

class DispatchHelperWrapper(private val helper: IRdWireableDispatchHelper, private val protocolOwner: ProtocolOwner)
  : IRdWireableDispatchHelper by helper {
  override fun dispatch(scheduler: IScheduler?, action: () -> Unit) {
    // EDT-bound dispatches go to the owner's scheduler when it provides one
    val s = when {
      scheduler == EdtScheduler -> protocolOwner.edtSchedulerOverride() ?: scheduler
      scheduler != null -> scheduler
      else -> if (protocolOwner.protocolHost.protocol?.scheduler == EdtScheduler) protocolOwner.edtSchedulerOverride() ?: scheduler else scheduler
    }
    helper.dispatch(s, DispatchAction(protocolOwner, action))
  }

}
