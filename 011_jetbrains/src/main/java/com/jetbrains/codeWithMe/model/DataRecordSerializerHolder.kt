package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

// Gives access to the generated serializer of DataRecord.
class DataRecordSerializerHolder private constructor() {

    companion object {
        val instance: DataRecordSerializerHolder = DataRecordSerializerHolder()
    }

    /**
     * Typed as KSerializer so callers depend only on the interface, not DataRecordSerializer.
     */
    fun serializer(): KSerializer<DataRecord> = DataRecordSerializer

}
