package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

@Suppress("UNCHECKED_CAST")
object SerializerHolderFirst {
  /**
   * Only KSerializer is checked at runtime; a wrong ConnectionInfo type fails later, during use.
   */
  fun serializer(): KSerializer<ConnectionInfo> =
    ConnectionInfoSerializers as KSerializer<ConnectionInfo>
}
