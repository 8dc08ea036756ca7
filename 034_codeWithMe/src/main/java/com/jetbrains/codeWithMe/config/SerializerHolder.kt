/*
 * Returns SerializerRegistry cast to KSerializer<Message>, the serializer used for Message.
 */
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.KSerializer

object SerializerHolder {
    fun serializer(): KSerializer<Message>{
        return SerializerRegistry as KSerializer<Message>
    }
}
