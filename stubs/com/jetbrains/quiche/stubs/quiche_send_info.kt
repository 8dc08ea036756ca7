// Stand-in for the native QUIC binding's send-info structure (the binding is not served by any registry).
package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** Where a datagram to send goes from and to, and when (`quiche_send_info`), laid over native memory. */
@Suppress("ClassName", "PropertyName")
class quiche_send_info(memory: Pointer) : Structure(memory) {
  @JvmField var from = ByteArray(128)
  @JvmField var from_len = 0
  @JvmField var to = ByteArray(128)
  @JvmField var to_len = 0
  @JvmField var at_sec = 0L
  @JvmField var at_nsec = 0L

  override fun getFieldOrder(): List<String> = listOf("from", "from_len", "to", "to_len", "at_sec", "at_nsec")
}
