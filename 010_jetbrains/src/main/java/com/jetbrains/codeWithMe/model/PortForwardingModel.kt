package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.reactive.SynchronousScheduler
import com.jetbrains.rd.util.reactive.ViewableList

/** What a forwarded port does when the port it should listen on is busy. */
enum class PortStrategy { REASSIGN_WHEN_BUSY, ERROR_WHEN_BUSY }

enum class SocketState { LISTENING }

data class RdSocketAddress(val host: String, val port: Int)

/** State of the listening side of a forwarded port: the address it listens on, or the error it failed with. */
data class RdPortState(val state: SocketState, val socketAddress: RdSocketAddress?, val error: String?)

/** A numbered piece of forwarded traffic. */
class DebugTrafficInfo(val counter: Int, val bytes: ByteArray)

/**
 * A port forwarded from the side listening on it (which accepts the connections) to the side that
 * connects each of them to [portNumber] on its loopback address.
 */
class RdForwardedPort(val portNumber: Int,
                      val portStrategy: PortStrategy,
                      val desiredSocketAddress: RdSocketAddress?) {
  val rdPortState = OptProperty<RdPortState>()
  val connections = ViewableList<RdConnection>()
}

/** One forwarded connection; its signals call their listeners on the connection's scheduler, in firing order. */
class RdConnection(val connectionId: String, val clientInitiatedPortNumber: Int) {
  @Volatile
  var scheduler: IScheduler = SynchronousScheduler
    internal set

  inner class ScheduledSignal<T> : Signal<T>() {
    override fun fire(value: T) = scheduler.queue { super.fire(value) }
  }

  /** Traffic read from the connected socket, to be written to the accepted one. */
  val toServerSocket = ScheduledSignal<DebugTrafficInfo>()
  /** Traffic read from the accepted socket, to be written to the connected one. */
  val toDestinationSocket = ScheduledSignal<DebugTrafficInfo>()
  val destinationSocketInputShutdown = ScheduledSignal<Unit>()
  val destinationSocketOutputShutdown = ScheduledSignal<Unit>()
  val acceptedConnectionSocketInputShutdown = ScheduledSignal<Unit>()
  val acceptedConnectionSocketOutputShutdown = ScheduledSignal<Unit>()
  /** The connecting side reached the destination; the accepting side may start reading. */
  val ready = ScheduledSignal<Unit>()
}
