/*
 * One name-value pair for the rd protocol. The marshaller writes the name string and then the
 * value string, read takes them in the same order, and print renders the pair as RdCefHeader
 * (name: value).
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * One header of an [RdCefRequest]: name, then value.
 */
data class RdCefHeader(
    val name: String,
    val value: String
) : IPrintable {
    companion object : IMarshaller<RdCefHeader> {
        override val _type: KClass<RdCefHeader> = RdCefHeader::class

        /**
         * Reading into locals makes the order explicit: the name must be read before the value,
         * matching write.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCefHeader {
            val name = buffer.readString()
            val value = buffer.readString()
            return RdCefHeader(name, value)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCefHeader) {
            buffer.writeString(value.name)
            buffer.writeString(value.value)
        }
    }

    override fun print(printer: PrettyPrinter) {
        printer.print("RdCefHeader (")
        name.print(printer)
        printer.print(": ")
        value.print(printer)
        printer.print(")")
    }
}
