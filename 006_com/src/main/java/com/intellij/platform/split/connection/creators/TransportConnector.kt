package com.intellij.platform.split.connection.creators

import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.socket.SplitChannel
import com.jetbrains.rd.util.lifetime.Lifetime

/**
 * Interface for establishing transport connections.
 */
interface TransportConnector : SplitChannel {
  /**
   * Transport type used by this connector.
   */
  val transportType: TransportType

  override val name: String
  suspend fun connect(transportLifetime: Lifetime): TransportInfo?
}
