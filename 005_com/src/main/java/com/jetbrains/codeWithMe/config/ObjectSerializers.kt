package com.jetbrains.codeWithMe.config

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class ObjectSerializers private constructor() {
    // Marker constructor through which the owning class creates its companion instance
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<ConnectionInfo> {
        // Every call returns the same object.
        return ConnectionInfo.serializer()
    }
}
