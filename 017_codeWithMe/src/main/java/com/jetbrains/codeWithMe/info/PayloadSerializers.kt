/*
 * Supplies the PayloadType serializer by casting the shared PayloadSerializerHolder instance, with
 * no type check at the cast.
 */
package com.jetbrains.codeWithMe.info

import kotlinx.serialization.KSerializer

object PayloadSerializers {
    fun serializer(): KSerializer<PayloadType> = PayloadSerializerHolder.instance as KSerializer<PayloadType>
}
