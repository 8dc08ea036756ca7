/*
 * Exposes the shared X0Serializer object as the KSerializer for ProtocolX0.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object X0SerializerHolder {
    fun serializer(): KSerializer<ProtocolX0> = X0Serializer
}
