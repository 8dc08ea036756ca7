package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.settings.Credentials

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class KeyedSerializers private constructor() {
    // Marker constructor through which the owning class creates its companion instance
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<Credentials> {
        // The same object is returned on every call.
        return Credentials.serializer()
    }
}
