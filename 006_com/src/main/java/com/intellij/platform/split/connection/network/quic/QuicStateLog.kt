package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.property.ConnectionState
import com.intellij.platform.split.connection.socket.describeStateChange

/** A log line telling that this transport's connection went from [previous] (none at start) to [next]. */
internal fun QuicStreamTransport.describeStateChange(previous: ConnectionState?, next: ConnectionState): String =
  describeStateChange(getName(), previous, next)
