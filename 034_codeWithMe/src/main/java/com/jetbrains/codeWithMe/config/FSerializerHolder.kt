/*
 * Exposes the shared FSerializer object as the KSerializer for ProtocolF.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object FSerializerHolder {
    fun serializer(): KSerializer<ProtocolF> = FSerializer
}
