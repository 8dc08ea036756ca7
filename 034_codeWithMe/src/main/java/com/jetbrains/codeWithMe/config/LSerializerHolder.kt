/*
 * Exposes the shared LSerializer object as the KSerializer for ProtocolL.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object LSerializerHolder {
    fun serializer(): KSerializer<ProtocolL> = LSerializer
}
