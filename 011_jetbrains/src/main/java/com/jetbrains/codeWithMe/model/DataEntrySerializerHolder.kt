package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

// Gives access to the generated serializer of DataEntry.
class DataEntrySerializerHolder private constructor() {

    companion object {
        val instance: DataEntrySerializerHolder = DataEntrySerializerHolder()
    }

    /**
     * Typed as KSerializer so callers depend only on the interface, not DataEntrySerializer.
     */
    fun serializer(): KSerializer<DataEntry> = DataEntrySerializer

}
