package com.jetbrains.codeWithMe.bundle

import com.jetbrains.codeWithMe.config.RemoteSettings as TransportConfig

import kotlinx.serialization.KSerializer

object ResponseSerializers {
  /**
   * Returns the TransportConfig serializer, which TransportConfig itself declares.
   */
  fun serializer(): KSerializer<TransportConfig> = TransportConfig.serializer()
}
