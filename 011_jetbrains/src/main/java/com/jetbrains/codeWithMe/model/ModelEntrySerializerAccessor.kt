/*
 * Returns the shared ModelEntrySerializer object, typed as a KSerializer for ModelEntry, through a
 * plain function call.
 */
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

object ModelEntrySerializerAccessor {
    fun serializer(): KSerializer<ModelEntry> = ModelEntrySerializer
}
