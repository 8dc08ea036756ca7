package com.jetbrains.codeWithMe.clientinfo

import kotlinx.serialization.KSerializer

object SerializerHolder {
    /**
     * Get [KSerializer] of ConnectionConfig
     */
    @Suppress("unused")
    fun serializer(): KSerializer<ConnectionConfig> {
        // ConnectionConfigDescriptor is returned directly, so it must implement
        // KSerializer<ConnectionConfig>.
        return ConnectionConfigDescriptor
    }
}
