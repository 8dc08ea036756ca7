/*
 * Returns the shared ModelRecordSerializer object, typed as a KSerializer for ModelRecord, through
 * a plain function call.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

object ModelRecordSerializerAccessor {
    fun serializer(): KSerializer<ModelRecord> = ModelRecordSerializer
}
