/*
 * Gives callers the ConnectionSettings serializer by returning the one on ResultSerializerHolder.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ResultSerializers {
  fun serializer(): KSerializer<ConnectionSettings> {
    return ResultSerializerHolder.serializer
  }
}
