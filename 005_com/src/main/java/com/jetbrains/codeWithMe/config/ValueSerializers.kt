package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.config.ArtifactInfo as Jdk

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class ValueSerializers private constructor() {
    // Marker constructor through which the owning class creates its companion instance
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<Jdk> {
        // The same object is returned on every call.
        return Jdk.serializer()
    }
}
