/*
 * Describes a balloon that shows a BeControl with its settings and carries a Boolean
 * hideWithResult signal, as a bindable node of the rd protocol. The init block registers content
 * and the signal as bindable children, so they bind along with the balloon, while settings stays a
 * plain value. The companion marshaller writes the id, content, settings and signal in one fixed
 * order, and read rebuilds the balloon and gives it the id it received. deepClone copies the
 * content and the signal but reuses the same settings object.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

class BeBalloon private constructor(
    val content: BeControl,
    val settings: BeBalloonSettings,
    private val _hideWithResult: RdSignal<Boolean>
) : RdBindableBase() {
    /**
     * Callers see the signal only as an ISignal, so the RdSignal itself stays private to this
     * class.
     */
    val hideWithResult: ISignal<Boolean> get() = _hideWithResult

    init {
        bindableChildren.add("content" to content)
        bindableChildren.add("hideWithResult" to _hideWithResult)
    }

    /**
     * Senders use this public constructor, which creates a new Boolean signal. The private
     * constructor instead takes a signal that was read from a buffer or cloned.
     */
    constructor(
        content: BeControl,
        settings: BeBalloonSettings,
    ) : this(
        content,
        settings,
        RdSignal(FrameworkMarshallers.Bool)
    )

    //companion

    companion object : IMarshaller<BeBalloon> {
        override val _type: KClass<BeBalloon> = BeBalloon::class

        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): BeBalloon {
            // read takes fields in exactly the order write puts them in the buffer, so changing
            // the order on one side alone would misalign every later field.
            val _id = RdId.read(buffer)
            val content = ctx.serializers.readPolymorphic(ctx, buffer, BeControl)
            val settings = BeBalloonSettings.read(ctx, buffer)
            val _hideWithResult = RdSignal.read(ctx, buffer, FrameworkMarshallers.Bool)
            val res = BeBalloon(
                content,
                settings,
                _hideWithResult
            )
            // Gives the new instance the id read from the buffer, so it matches the peer's
            // instance.
            res.withId(_id)
            return res
        }

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: BeBalloon) {
            value.rdid.write(buffer)
            ctx.serializers.writePolymorphic(ctx, buffer, value.content)
            BeBalloonSettings.write(ctx, buffer, value.settings)
            RdSignal.write(ctx, buffer, value._hideWithResult)
        }
    }

    //pretty print

    override fun print(printer: PrettyPrinter) {
        printer.println("BeBalloon (")
        printer.indent {
            print("content = "); content.print(printer); println()
            print("settings = "); settings.print(printer); println()
            print("hideWithResult = "); _hideWithResult.print(printer); println()
        }
        printer.print(")")
    }

    //deepClone

    override fun deepClone(): BeBalloon {
        return BeBalloon(
            content.deepClonePolymorphic(),
            settings,
            _hideWithResult.deepClonePolymorphic()
        )
    }
}
