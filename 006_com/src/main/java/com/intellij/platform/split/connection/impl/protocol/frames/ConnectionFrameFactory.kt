package com.intellij.platform.split.connection.impl.protocol.frames

import com.intellij.platform.split.connection.TransportType

/** Frame that offers a new transport to the other side under its transport kind. */
data class TransportOffer(val transportType: String)

object ConnectionFrameFactory {
  fun create(format: TransportType): TransportOffer = TransportOffer(format.stringId)
}
