/*
 * Exposes the Payload serializer held by PayloadHolder through one accessor.
 */
package com.jetbrains.codeWithMe.bundle

import kotlinx.serialization.KSerializer

object PayloadSerializers {
  fun serializer(): KSerializer<Payload> = PayloadHolder.serializer
}
