/*
 * Wraps one string for the rd protocol. The companion marshaller reads and writes it as a single
 * string, and print renders it as AdText (...) for logs.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * The advertisement line shown at the bottom of a popup.
 */
data class AdText(
    val text: String
) : IPrintable {
    companion object : IMarshaller<AdText> {
        override val _type: KClass<AdText> = AdText::class

        /**
         * Reads exactly one string, in step with write; ChooserPopupModel calls this directly
         * right after its nullable presence flag.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): AdText = AdText(buffer.readString())
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: AdText) = buffer.writeString(value.text)
    }

    override fun print(printer: PrettyPrinter) {
        printer.print("AdText (")
        text.print(printer)
        printer.print(")")
    }
}
