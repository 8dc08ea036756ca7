/*
 * Gives callers the StateData serializer by returning the one on StateSerializerHolder.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object StateSerializers {
  fun serializer(): KSerializer<StateData> {
    return StateSerializerHolder.serializer
  }
}
