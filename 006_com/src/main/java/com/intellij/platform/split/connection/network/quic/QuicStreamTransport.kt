package com.intellij.platform.split.connection.network.quic

import com.intellij.platform.split.connection.property.ObservableProperty as ThreadSafeProperty
import java.util.concurrent.BlockingDeque

/**
 * A byte-stream transport over one QUIC stream: data put in [getToSendQueue] goes to the peer once [getWakeupQueue]
 * wakes the transport up, data from the peer arrives in [getReceivedQueue], [getConnected] holds the connection state.
 */
abstract class QuicStreamTransport {
  abstract fun getName(): String
  abstract fun getReceivedQueue(): BlockingDeque<ByteArray>
  abstract fun getToSendQueue(): BlockingDeque<ByteArray>
  abstract fun getWakeupQueue(): BlockingDeque<Boolean>
  abstract fun getConnected(): ThreadSafeProperty
}
