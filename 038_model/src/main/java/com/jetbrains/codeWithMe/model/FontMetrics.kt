/*
 * Holds the metrics of one font at one size, monitor scale and style, along with its character
 * advances, and moves them over the rd protocol. The companion marshaller writes the fields in a
 * fixed order: the enum ordinal, two floats, the style int, then the advances in their own
 * encoding. read must consume them in that same order. equals and hashCode compare every field,
 * and print gives an indented dump of each field.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class FontMetrics (
    val fontType: FontType,
    val fontSize: Float,
    val monitorScale: Float,
    val style: Int,
    val advances: CharacterAdvances
) : IPrintable {
    //companion
    
    companion object : IMarshaller<FontMetrics> {
        override val _type: KClass<FontMetrics> = FontMetrics::class
        /**
         * Marshaller identity for this type on the wire. Both sides must agree on this value for a
         * FontMetrics to be read back.
         */
        override val id: RdId get() = RdId(543166919997494113L)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): FontMetrics {
            // Reads the fields in exactly the order write emits them. Any reordering in one method
            // but not the other shifts every later field read from the buffer.
            val fontType = buffer.readEnum<FontType>()
            val fontSize = buffer.readFloat()
            val monitorScale = buffer.readFloat()
            val style = buffer.readInt()
            val advances = CharacterAdvances.read(ctx, buffer)
            return FontMetrics(fontType, fontSize, monitorScale, style, advances)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FontMetrics)  {
            // The enum travels as its ordinal, so reordering the FontType constants changes which
            // constant a given value decodes to.
            buffer.writeInt(value.fontType.ordinal)
            buffer.writeFloat(value.fontSize)
            buffer.writeFloat(value.monitorScale)
            buffer.writeInt(value.style)
            CharacterAdvances.write(ctx, buffer, value.advances)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // Requires the exact same runtime class, not merely an assignable one.
        if (other == null || other::class != this::class) return false
        
        other as FontMetrics
        
        if (fontType != other.fontType) return false
        if (fontSize != other.fontSize) return false
        if (monitorScale != other.monitorScale) return false
        if (style != other.style) return false
        if (advances != other.advances) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        // Folds the field hashes with the multiplier 31, starting from 0. For example, field
        // hashes 1, 2, 3, 4, 5 give 33, then 1026, then 31810, and finally 986115. Real values
        // overflow Int and wrap silently.
        var __r = 0
        __r = __r*31 + fontType.hashCode()
        __r = __r*31 + fontSize.hashCode()
        __r = __r*31 + monitorScale.hashCode()
        __r = __r*31 + style.hashCode()
        __r = __r*31 + advances.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("FontMetrics (")
        printer.indent {
            print("fontType = ")
            fontType.print(printer)
            println()
            print("fontSize = ")
            fontSize.print(printer)
            println()
            print("monitorScale = ")
            monitorScale.print(printer)
            println()
            print("style = ")
            style.print(printer)
            println()
            print("advances = ")
            advances.print(printer)
            println()
        }
        printer.print(")")
    }
}
