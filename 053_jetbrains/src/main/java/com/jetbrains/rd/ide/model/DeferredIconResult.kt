/*
 * Defines an IconModel subtype that wraps one optional IconModel as the answer to a deferred icon
 * lookup. Its marshaller writes nothing but the icon as a nullable polymorphic value, and read
 * consumes it in the same way. A null icon therefore round-trips as null. Equality and hash depend
 * only on the wrapped icon.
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

class DeferredIconResult (
    val icon: IconModel?
) : IconModel()  {
    //companion
    
    companion object : IMarshaller<DeferredIconResult> {
        override val _type: KClass<DeferredIconResult> = DeferredIconResult::class
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): DeferredIconResult  {
            // The wrapped icon is read polymorphically, so it can be any IconModel subtype
            // registered with the serializers, including a nested DeferredIconResult.
            val icon = buffer.readNullable { ctx.serializers.readPolymorphic<IconModel>(ctx, buffer, IconModel) }
            return DeferredIconResult(icon)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: DeferredIconResult)  {
            buffer.writeNullable(value.icon) { ctx.serializers.writePolymorphic(ctx, buffer, it) }
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Needs the exact runtime class, so an instance of another IconModel subtype never
        // compares equal.
        if (other == null || other::class != this::class) return false
        
        other as DeferredIconResult
        
        if (icon != other.icon) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        // A null icon gives 0; otherwise the result is 0*31 plus the icon's hash, which is just
        // the icon's own hash.
        __r = __r*31 + if (icon != null) icon.hashCode() else 0
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("DeferredIconResult (")
        printer.indent {
            print("icon = "); icon.print(printer); println()
        }
        printer.print(")")
    }
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
