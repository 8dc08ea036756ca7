/*
 * Provides one shared holder whose serializer() returns SerializerRegistry, cast without checking
 * to a serializer of Options.
 */
package com.jetbrains.codeWithMe.serialization

import kotlinx.serialization.KSerializer

class SlSerializerHolder private constructor() {
    companion object {
        val instance: SlSerializerHolder = SlSerializerHolder()
    }

    @Suppress("UNCHECKED_CAST")
    fun serializer(): KSerializer<Options> {
        return SerializerRegistry as KSerializer<Options>
    }
}
