package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

@Suppress("UNCHECKED_CAST")
object SerializerHolderFirst {
  /**
   * Returns the serializer that ConnectionInfo itself declares.
   */
  fun serializer(): KSerializer<ConnectionInfo> =
    ConnectionInfo.serializer()
}
