/*
 * Exposes the shared XRSerializer object as the KSerializer for ProtocolXR.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object XRSerializerHolder {
    fun serializer(): KSerializer<ProtocolXR> = XRSerializer
}
