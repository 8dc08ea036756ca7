/*
 * Gives callers the ModelData serializer by returning the one on ModelSerializerHolder.
 */
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.KSerializer

object ModelSerializers {
  fun serializer(): KSerializer<ModelData> {
    return ModelSerializerHolder.serializer
  }
}
