/*
 * Defines a protocol-transferable IconModel subtype that carries an integer id and an optional
 * nested icon. The companion marshaller writes the id as an int and then the base icon as a
 * nullable polymorphic value. Its read method consumes them in that same order, so read and write
 * must change together. Equality and hashing compare both fields by value, and toString prints the
 * same layout as print, on one line.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class DeferredIconRequest (
    val id: Int,
    val baseIcon: IconModel?
) : IconModel()  {
    //companion
    
    companion object : IMarshaller<DeferredIconRequest> {
        override val _type: KClass<DeferredIconRequest> = DeferredIconRequest::class
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): DeferredIconRequest  {
            val id = buffer.readInt()
            // readPolymorphic chooses the concrete IconModel subtype from the stream, so the base
            // icon may be any IconModel subtype the serializers know.
            val baseIcon = buffer.readNullable { ctx.serializers.readPolymorphic<IconModel>(ctx, buffer, IconModel) }
            return DeferredIconRequest(id, baseIcon)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DeferredIconRequest)  {
            buffer.writeInt(value.id)
            buffer.writeNullable(value.baseIcon) { ctx.serializers.writePolymorphic(ctx, buffer, it) }
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Requires the exact same runtime class, so another IconModel subtype is never equal even
        // when its fields match.
        if (other == null || other::class != this::class) return false
        
        other as DeferredIconRequest
        
        if (id != other.id) return false
        if (baseIcon != other.baseIcon) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        // With id 3 and no base icon: (0*31+3)*31+0 = 93.
        __r = __r*31 + id.hashCode()
        __r = __r*31 + if (baseIcon != null) baseIcon.hashCode() else 0
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("DeferredIconRequest (")
        printer.indent {
            print("id = "); id.print(printer); println()
            print("baseIcon = "); baseIcon.print(printer); println()
        }
        printer.print(")")
    }
    /**
     * Prints into a single-line PrettyPrinter, so the text matches print without line breaks.
     */
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
