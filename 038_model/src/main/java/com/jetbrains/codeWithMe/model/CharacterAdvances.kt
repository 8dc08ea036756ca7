/*
 * Carries a list of float advances over the rd protocol. The companion is the marshaller that
 * writes the list and reads it back in the same form, and print renders the list through a
 * PrettyPrinter.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * Advance widths of the measured characters, in order; sent as their count followed by the widths.
 */
data class CharacterAdvances(
    val advances: List<Float>
) : IPrintable {
    companion object : IMarshaller<CharacterAdvances> {
        override val _type: KClass<CharacterAdvances> = CharacterAdvances::class

        /**
         * readList calls the lambda once per element, so each element must be read as the same
         * single float that write put down. Any mismatch would shift every later value in the
         * buffer.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): CharacterAdvances =
            CharacterAdvances(buffer.readList { buffer.readFloat() })

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: CharacterAdvances) =
            buffer.writeList(value.advances) { buffer.writeFloat(it) }
    }

    override fun print(printer: PrettyPrinter) {
        printer.print("CharacterAdvances ")
        advances.print(printer)
    }
}
