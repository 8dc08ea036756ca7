package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.KSerializer

object EventSerializers {
  fun getSerializer(): KSerializer<KeyValuePair> {
    // Unchecked cast: a mismatched serializer fails only once a pair is encoded or decoded.
    return EventSerializerHolder.serializer as KSerializer<KeyValuePair>
  }
}
