// Stand-in for the reactive framework's error-swallowing helper (the host framework is not served by any registry).
package com.jetbrains.rd.util

/** Runs [action]; a failure is logged to the default error logger instead of thrown. */
inline fun catch(action: () -> Unit) {
    try {
        action()
    } catch (t: Throwable) {
        RdDefaultErrorLoggerHolder.defaultErrorLogger.error("Caught exception", t)
    }
}
