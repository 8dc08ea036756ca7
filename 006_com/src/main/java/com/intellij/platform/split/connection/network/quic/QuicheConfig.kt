package com.intellij.platform.split.connection.network.quic

import com.sun.jna.ptr.PointerByReference
import java.time.Duration

/** A native quiche configuration for QUIC version 1. */
class QuicheConfig {
  val pointer: PointerByReference = Quiche.library.quiche_config_new(QUIC_VERSION_1)

  /** Idle timeout, and flow-control limits that let a single bidirectional stream carry the transport. */
  fun setCommonSensibleOptions(idleTimeout: Duration) {
    with(Quiche.library) {
      quiche_config_set_max_idle_timeout(pointer, idleTimeout.toMillis())
      quiche_config_set_initial_max_data(pointer, 10_000_000)
      quiche_config_set_initial_max_stream_data_bidi_local(pointer, 1_000_000)
      quiche_config_set_initial_max_stream_data_bidi_remote(pointer, 1_000_000)
      quiche_config_set_initial_max_streams_bidi(pointer, 100)
    }
  }

  /** The ALPN protocols offered, each written after a byte holding its length. */
  fun setSupportedProtocols(vararg protocols: String) {
    val wire = protocols.flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() }.toByteArray()
    QuicheCommon.assertQuicheError("quiche_config_set_application_protos",
                                   Quiche.library.quiche_config_set_application_protos(pointer, wire, QuicheCommon.toNativeSize(wire.size)).toLong())
  }

  private companion object {
    const val QUIC_VERSION_1 = 1
  }
}
