package com.jetbrains.rd.platform.codeWithMe.transport.multiplex.errors

/** No traffic was seen on a session for longer than its heartbeat timeout. */
class SessionTimeoutException(message: String) : Exception(message)
