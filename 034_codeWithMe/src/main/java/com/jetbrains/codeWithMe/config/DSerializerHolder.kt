/*
 * Exposes the shared DSerializer object as the KSerializer for ProtocolD.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object DSerializerHolder {
    fun serializer(): KSerializer<ProtocolD> = DSerializer
}
