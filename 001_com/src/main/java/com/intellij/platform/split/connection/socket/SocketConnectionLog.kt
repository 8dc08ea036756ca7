package com.intellij.platform.split.connection.socket

import com.intellij.openapi.diagnostic.Logger
import com.intellij.platform.split.connection.property.ConnectionState

private val socketLogger: Logger = Logger.getInstance(SocketConnection::class.java)

/** The logger of the socket connections. */
internal fun logger(): Logger = socketLogger

/** A log line telling that the connection named [name] went from [previous] (none at start) to [next]. */
fun describeStateChange(name: String, previous: ConnectionState?, next: ConnectionState): String =
  if (previous == null) "$name: $next" else "$name: $previous -> $next"

/** A log line telling that this channel went from [previous] (none at start) to [next]. */
fun SplitChannel.describeStateChange(previous: ConnectionState?, next: ConnectionState): String =
  describeStateChange(name, previous, next)
