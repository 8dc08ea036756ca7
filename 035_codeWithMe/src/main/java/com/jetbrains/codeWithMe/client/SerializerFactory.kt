package com.jetbrains.codeWithMe.client

import kotlinx.serialization.KSerializer

// Creates a fresh serializer instance on every call.
internal object SerializerFactory : () -> KSerializer<Any> {
  /**
   * Only the KSerializer type is checked at runtime here; the type argument is not.
   */
  override fun invoke(): KSerializer<Any> {
    return SerializerImpl() as KSerializer<Any>
  }
}
