// Stand-in for the native QUIC binding's receive-info structure (the binding is not served by any registry).
package com.jetbrains.quiche.stubs

import com.sun.jna.Pointer
import com.sun.jna.Structure

/** Where a received datagram came from and where it arrived (`quiche_recv_info`). */
@Suppress("ClassName", "PropertyName")
class quiche_recv_info(@JvmField var from: Pointer?, @JvmField var from_len: Int, @JvmField var to: Pointer?, @JvmField var to_len: Int) : Structure() {
  override fun getFieldOrder(): List<String> = listOf("from", "from_len", "to", "to_len")
}
