/*
 * Supplies RequestSerializer as a KSerializer<Request> through one shared holder.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

class RequestSerializers private constructor() {
  companion object {
    /**
     * Sole instance, since the constructor is private.
     */
    val instance: RequestSerializers = RequestSerializers()
  }

  fun serializer(): KSerializer<Request> {
    return RequestSerializer as KSerializer<Request>
  }
}
