/*
 * Pairs a host port number with its RdPortType as an immutable value that the rd framework can
 * serialize and pretty-print. The companion marshaller writes hostPort as an int and then the
 * enum, and read consumes them in exactly that order, so the two methods must change together.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class Port (
    val hostPort : Int,
    val type : RdPortType
) : IPrintable {

    companion object : IMarshaller<Port> {
        override val _type: KClass<Port> get() = Port::class

        /**
         * Fields are read in the same order write emits them; ctx is not used because neither
         * field needs serialization context.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): Port  {
            val hostPort = buffer.readInt()
            val type = buffer.readEnum<RdPortType>()
            return Port(hostPort, type)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: Port)  {
            buffer.writeInt(value.hostPort)
            buffer.writeEnum(value.type)
        }
    }
    override fun print(printer: PrettyPrinter) {
        printer.println("Port (")
        printer.indent {
            print("hostPort = "); hostPort.print(printer); println()
            print("type = "); type.print(printer); println()
        }
        printer.print(")")
    }
}
