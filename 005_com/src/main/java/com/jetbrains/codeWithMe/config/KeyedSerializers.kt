package com.jetbrains.codeWithMe.config

import kotlin.jvm.internal.DefaultConstructorMarker
import kotlinx.serialization.KSerializer

class KeyedSerializers private constructor() {
    // Marker constructor through which the owning class creates its companion instance
    constructor(marker: DefaultConstructorMarker?) : this()

    fun serializer(): KSerializer<Credentials> {
        // The same object is returned on every call, and the unchecked cast only fails later, when
        // it is used.
        return CredentialsSerializer as KSerializer<Credentials>
    }
}
