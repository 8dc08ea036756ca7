/*
 * Exposes the SessionConfig serializer through an instance whose only public constructor ignores
 * its marker argument.
 */
package com.jetbrains.codeWithMe.serialization

import kotlin.jvm.internal.DefaultConstructorMarker

import kotlinx.serialization.KSerializer

class SerializerProvider private constructor() {

    constructor(marker: DefaultConstructorMarker?) : this()

    fun getSerializer(): KSerializer<SessionConfig> {
        return SessionConfig.serializer()
    }
}
