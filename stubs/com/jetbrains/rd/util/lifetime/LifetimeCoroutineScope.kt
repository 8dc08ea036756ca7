// Stand-in for the reactive framework's lifetime coroutine scope (the host framework is not served by any registry).
// The scope of a lifetime is cancelled when the lifetime ends.
package com.jetbrains.rd.util.lifetime

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

val Lifetime.coroutineScope: CoroutineScope
  get() = CoroutineScope(SupervisorJob() + Dispatchers.Default).also { scope ->
    if (!onTerminationIfAlive { scope.cancel() }) scope.cancel()
  }
