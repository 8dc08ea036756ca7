package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.KSerializer

object ResponseSerializers {
  fun getSerializer(): KSerializer<RemoteEndpoints> {
    // Unchecked cast: a wrong element type surfaces only when a response is encoded or decoded.
    return ResponseSerializerHolder.serializer as KSerializer<RemoteEndpoints>
  }
}
