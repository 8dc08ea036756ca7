package com.intellij.platform.split.connection.impl.transport.exceptions

/** No transport could be made: there are no creators, or every creator finished without one. */
class ConnectionException(message: String) : Exception(message)
