/*
 * Exposes one shared holder whose serializer() returns PayloadSerializers typed as a
 * SessionDescriptor serializer.
 */
package com.jetbrains.codeWithMe.client

import kotlinx.serialization.KSerializer

class SerializersHolder private constructor() {
  companion object {
    /**
     * The private constructor makes this the only instance.
     */
    val instance: SerializersHolder = SerializersHolder()
  }

  fun serializer(): KSerializer<SessionDescriptor> {
    return PayloadSerializers as KSerializer<SessionDescriptor>
  }
}
