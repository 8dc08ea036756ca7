/*
 * Supplies the ConfigType serializer by casting the shared ConfigSerializerHolder instance, with
 * no type check at the cast.
 */
package com.jetbrains.codeWithMe.info

import kotlinx.serialization.KSerializer

object ConfigSerializers {
    fun serializer(): KSerializer<ConfigType> = ConfigSerializerHolder.instance as KSerializer<ConfigType>
}
