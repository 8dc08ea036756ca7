/*
 * Describes a port with a fixed type and host port, plus a client port held in an rd optional
 * property that may stay unset and can change later. The public constructor starts with an empty
 * property. The marshaller writes the rd id, then the type, the host port and the property's own
 * serialized state, and read rebuilds the object with that same id. The property is registered as
 * a bindable child under the key "clientPort", so it is bound together with its owner.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class RdPortInfo private constructor(
    val type: RdPortType,
    val hostPort: Int,
    private val _clientPort: RdOptionalProperty<Int>
) : RdBindableBase() {
    //constructor
    constructor(type: RdPortType, hostPort: Int) : this(
        type,
        hostPort,
        RdOptionalProperty(FrameworkMarshallers.Int)
    )

    //companion

    companion object : IMarshaller<RdPortInfo> {
        override val _type: KClass<RdPortInfo> = RdPortInfo::class

        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdPortInfo {
            // The id comes first because write puts it ahead of the other fields, and withId
            // reattaches it so both sides refer to the same entity.
            val _id = RdId.read(buffer)
            val type = buffer.readEnum<RdPortType>()
            val hostPort = buffer.readInt()
            val _clientPort = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Int)
            return RdPortInfo(type, hostPort, _clientPort).withId(_id)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdPortInfo) {
            value.rdid.write(buffer)
            buffer.writeEnum(value.type)
            buffer.writeInt(value.hostPort)
            value._clientPort.let { RdOptionalProperty.write(ctx, buffer, it) }
        }
    }
    //fields
    val clientPort: IOptProperty<Int> get() = _clientPort

    //initializer
    init {
        _clientPort.optimizeNested = true
    }

    init {
        bindableChildren.add("clientPort" to _clientPort)
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("RdPortInfo (")
        printer.indent {
            print("type = "); type.print(printer); println()
            print("hostPort = "); hostPort.print(printer); println()
            print("clientPort = "); _clientPort.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): RdPortInfo {
        // The plain fields are copied and the property is deep-cloned, so the result is a new,
        // unbound object that shares no property with this one.
        return RdPortInfo(
            type,
            hostPort,
            _clientPort.deepClonePolymorphic()
        )
    }
}
