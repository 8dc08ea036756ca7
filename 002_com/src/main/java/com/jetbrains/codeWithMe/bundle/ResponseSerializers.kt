package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

object ResponseSerializers {
  /**
   * Returns the TransportConfig serializer, which ResponseHolder supplies rather than this object.
   */
  fun serializer(): KSerializer<TransportConfig> = ResponseHolder.serializer
}
