/*
 * A popup model of choices for the rd protocol. The companion marshaller writes the item list and
 * then the optional AdText through a nullable wrapper, and read takes them back in the same order.
 * Print renders both fields on indented lines.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

/**
 * A popup that offers items to choose from, with an optional advertisement line. Sent as the items,
 * then the ad text behind a presence flag.
 */
data class ChooserPopupModel(
    val items: List<String>,
    val adText: AdText?
) : PopupModel() {
    companion object : IMarshaller<ChooserPopupModel> {
        override val _type: KClass<ChooserPopupModel> = ChooserPopupModel::class

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ChooserPopupModel {
            val items = buffer.readList { buffer.readString() }
            // AdText's own marshaller is called directly rather than through the serializer
            // registry, so this code writes no type id in front of the ad text.
            val adText = buffer.readNullable { AdText.read(ctx, buffer) }
            return ChooserPopupModel(items, adText)
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ChooserPopupModel) {
            // Read expects the list before the nullable ad text, so swapping the order on either
            // side breaks decoding.
            buffer.writeList(value.items) { buffer.writeString(it) }
            buffer.writeNullable(value.adText) { AdText.write(ctx, buffer, it) }
        }
    }

    override fun print(printer: PrettyPrinter) {
        printer.println("ChooserPopupModel (")
        printer.indent {
            print("items = "); items.print(printer); println()
            print("adText = "); adText.print(printer); println()
        }
        printer.print(")")
    }
}
