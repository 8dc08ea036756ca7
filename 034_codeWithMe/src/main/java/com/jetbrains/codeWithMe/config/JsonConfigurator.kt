/*
 * Sets JSON options on a kotlinx JsonBuilder; the shared instance can be passed wherever a
 * JsonBuilder lambda is expected.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.json.JsonBuilder

internal class JsonConfigurator : Function1<JsonBuilder, Unit> {
    override fun invoke(it: JsonBuilder) {
        it.apply {
            prettyPrint = true
            encodeDefaults = false
            // Unknown keys in the input are skipped instead of failing decoding.
            ignoreUnknownKeys = true
            serializersModule = SerializersModuleHolder.serializersModule
        }
    }

    companion object {
        val instance: JsonConfigurator = JsonConfigurator()
    }
}
