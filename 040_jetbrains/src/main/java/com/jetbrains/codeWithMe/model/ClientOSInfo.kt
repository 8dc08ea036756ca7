/*
 * Lists the client operating-system kinds and lets the rd framework serialize them, with the
 * companion object acting as the marshaller and handing every read and write to a generic enum
 * marshaller.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import kotlin.reflect.KClass

enum class ClientOSInfo {
    mac, 
    windows, 
    wayland, 
    other;
    
    companion object : IMarshaller<ClientOSInfo> {
        override val _type: KClass<ClientOSInfo> = ClientOSInfo::class
        
        /**
         * Each access builds a new RdId from the same constant, so the id never varies.
         */
        override val id: RdId get() = RdId(-1687397940673785872)
        
        /**
         * Reading and writing both delegate to marshaller below, so they share one encoding.
         */
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ClientOSInfo = marshaller.read(ctx, buffer)
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ClientOSInfo)  = marshaller.write(ctx, buffer, value)
        
        // Serialized as the ordinal; out-of-range ordinals are rejected on read
        val marshaller = FrameworkMarshallers.enum<ClientOSInfo>()
    }
}
