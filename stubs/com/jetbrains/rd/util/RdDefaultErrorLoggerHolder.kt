// Stand-in for the reactive framework's holder of the default error logger (the host framework is not served by any registry).
package com.jetbrains.rd.util

object RdDefaultErrorLoggerHolder {
    val defaultErrorLogger: Logger = getLogger("RdDefaultErrorLogger")
}
