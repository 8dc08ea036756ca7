@file:OptIn(ExperimentalSerializationApi::class)

package com.jetbrains.codeWithMe.crypto

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.MissingFieldException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeEncoder

/** Two required strings, written and read by [StringPairSerializer]. */
data class StringPair(val first: String, val second: String) {

  /** Built by the serializer from the elements it read; [seen0] has bit i set for each element i read. */
  constructor(seen0: Int, first: String?, second: String?, marker: Any?) : this(
    if (seen0 and 1 == 0) throw MissingFieldException("first", "StringPair") else first!!,
    if (seen0 and 2 == 0) throw MissingFieldException("second", "StringPair") else second!!,
  )

  companion object {
    @JvmStatic
    fun `write$Self`(self: StringPair, output: CompositeEncoder, serialDesc: SerialDescriptor) {
      output.encodeStringElement(serialDesc, 0, self.first)
      output.encodeStringElement(serialDesc, 1, self.second)
    }
  }
}
