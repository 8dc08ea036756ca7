// Stand-in for the host platform's progress cancellation exception (the host platform is not served by any registry).
package com.intellij.openapi.progress

/** Thrown when a running process is cancelled; it is rethrown, never logged. */
open class ProcessCanceledException(cause: Throwable? = null) : RuntimeException(cause)
