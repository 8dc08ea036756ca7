// Stand-in for the host platform's remote-development lifetime helpers (the host platform is not served by any registry).
package com.intellij.remoteDev.util

import com.jetbrains.rd.util.catch
import com.jetbrains.rd.util.lifetime.Lifetime

/** Runs [action] when this lifetime ends, or now if it has ended; a failure of [action] is logged, not thrown. */
fun Lifetime.onTerminationOrNowSafe(action: () -> Unit) = onTermination { catch(action) }
