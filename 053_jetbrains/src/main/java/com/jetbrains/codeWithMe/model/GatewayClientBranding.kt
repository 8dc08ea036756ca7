/*
 * Holds a client's branding (a display name, an icon and an exit-dialog flag) as an immutable
 * value that the rd framework can serialize and pretty-print. The companion object is its
 * marshaller. Write emits the fields as a string, a polymorphic icon and a boolean, and read must
 * consume them in that same order because the buffer carries no field tags. Equality and hashing
 * both cover all three fields. Print renders them as indented name = value lines.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readBool
import com.jetbrains.rd.framework.writeBool
import com.jetbrains.rd.ide.model.IconModel
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class GatewayClientBranding (
    val name: String,
    val icon: IconModel,
    val isExitDialogEnabled: Boolean
) : IPrintable {
    
    companion object : IMarshaller<GatewayClientBranding> {
        override val _type: KClass<GatewayClientBranding> = GatewayClientBranding::class
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GatewayClientBranding  {
            // Reads must mirror write's order exactly. Swapping any two reads would misparse every
            // later field in the stream.
            val name = buffer.readString()
            // The icon goes through the polymorphic serializers, so the concrete IconModel subtype
            // comes from what the writer recorded.
            val icon = ctx.serializers.readPolymorphic(ctx, buffer, IconModel)
            val isExitDialogEnabled = buffer.readBool()
            return GatewayClientBranding(name, icon, isExitDialogEnabled)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GatewayClientBranding)  {
            buffer.writeString(value.name)
            ctx.serializers.writePolymorphic(ctx, buffer, value.icon)
            buffer.writeBool(value.isExitDialogEnabled)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // A null other also returns false here, since other?.javaClass is then null.
        if (javaClass != other?.javaClass) return false
        
        other as GatewayClientBranding
        
        if (name != other.name) return false
        if (icon != other.icon) return false
        if (isExitDialogEnabled != other.isExitDialogEnabled) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        // Folds the fields as ((h(name))*31 + h(icon))*31 + h(flag). For example, the flag adds
        // 1231 when true and 1237 when false.
        __r = __r*31 + name.hashCode()
        __r = __r*31 + icon.hashCode()
        __r = __r*31 + isExitDialogEnabled.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("GatewayClientBranding (")
        printer.indent {
            print("name = "); name.print(printer); println()
            print("icon = "); icon.print(printer); println()
            print("isExitDialogEnabled = "); isExitDialogEnabled.print(printer); println()
        }
        // The closing parenthesis has no trailing newline, so the caller decides what follows it.
        printer.print(")")
    }
}
