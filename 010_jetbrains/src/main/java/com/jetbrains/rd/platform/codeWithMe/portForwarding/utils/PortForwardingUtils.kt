/*
 * Converts between the platform's socket addresses and the RdSocketAddress model type, renders a
 * port state as one readable line, and sets a connection's scheduler.
 */
package com.jetbrains.rd.platform.codeWithMe.portForwarding.utils

import com.jetbrains.codeWithMe.model.RdConnection
import com.jetbrains.codeWithMe.model.RdPortState
import com.jetbrains.codeWithMe.model.RdSocketAddress
import com.jetbrains.rd.util.reactive.IScheduler
import java.net.InetSocketAddress

fun RdPortState.readable(): String =
  "$state ${socketAddress?.let { "${it.host}:${it.port}" } ?: "-"}" + (error?.let { " ($it)" } ?: "")

/** Makes the signals of this connection call their listeners on [scheduler]. */
fun RdConnection.setScheduler(scheduler: IScheduler) {
  this.scheduler = scheduler
}

fun InetSocketAddress.toRdSocketAddress(): RdSocketAddress = RdSocketAddress(address.hostAddress, port)

fun RdSocketAddress.toSocketAddress(): InetSocketAddress = InetSocketAddress(host, port)
