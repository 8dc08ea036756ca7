package com.jetbrains.codeWithMe.clientinfo

import kotlinx.serialization.KSerializer

object SerializerHolder {
    /**
     * Get [KSerializer] of the connection config of this package, [SessionConfig]
     */
    @Suppress("unused")
    fun serializer(): KSerializer<SessionConfig> {
        return SessionConfig.serializer()
    }
}
