package com.jetbrains.rd.platform.codeWithMe.heartbeat

import com.intellij.codeWithMe.ClientId
import com.intellij.platform.split.connection.creators.TransportInfo
import com.jetbrains.rd.framework.IProtocol

/** A client's wire as the registry keeps it; [lastCheckIn] is the epoch millis of its last check-in, null before the first. */
class WireEntry(val session: WireSession) {
  @Volatile
  var lastCheckIn: Long? = null

  override fun toString(): String = "WireEntry(${session.transport.label}, lastCheckIn=$lastCheckIn)"
}

/** One client's wire: its transport and the protocol whose lifetime bounds the registration. */
class WireSession(val transport: WireTransport, val connection: IProtocol)

/** The transport side of a wire. */
interface WireTransport {
  val id: ClientId
  val name: String
  val label: String

  /** The established transport, null while none is up. */
  val info: TransportInfo?

  /** Bytes the wire holds unsent. */
  val bufferedBytes: Long
}
