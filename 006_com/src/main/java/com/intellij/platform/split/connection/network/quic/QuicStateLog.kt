package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.property.ConnectionState

/** A log line telling that this transport's connection went from [previous] (none at start) to [next]. */
internal fun QuicStreamTransport.describeStateChange(previous: ConnectionState?, next: ConnectionState): String =
  if (previous == null) "${getName()}: $next" else "${getName()}: $previous -> $next"
