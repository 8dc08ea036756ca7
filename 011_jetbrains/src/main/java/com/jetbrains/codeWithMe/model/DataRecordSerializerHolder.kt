package com.jetbrains.codeWithMe.model

import kotlinx.serialization.KSerializer

// Gives access to the generated serializer of DataRecord.
class DataRecordSerializerHolder private constructor() {

    /**
     * Typed as KSerializer so callers depend only on the interface, not DataRecordSerializer.
     */
    fun serializer(): KSerializer<DataRecord> = DataRecordSerializer

}
