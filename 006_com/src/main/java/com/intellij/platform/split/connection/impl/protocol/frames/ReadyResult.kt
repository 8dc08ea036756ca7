package com.intellij.platform.split.connection.impl.protocol.frames

/** The other side's answer to a transport offer: [success] when it took the transport. */
data class ReadyResult(val success: Boolean)
