/*
 * Exposes SerializerHolder.serializer as a Request serializer, cast without a runtime check.
 */
package com.jetbrains.codeWithMe.settings

import kotlinx.serialization.KSerializer

object RequestSerializers {
  fun getSerializer(): KSerializer<Request> {
    return SerializerHolder.serializer as KSerializer<Request>
  }
}
