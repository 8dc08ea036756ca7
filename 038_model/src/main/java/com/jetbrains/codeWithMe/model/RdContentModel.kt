/*
 * Lets a project-view content entity cross the rd protocol by identity alone: the marshaller
 * writes only its id, and reading creates a new instance that carries that id.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * The project view's content entity, bound as a child of [ProjectViewModel]; written as its id.
 */
class RdContentModel : RdBindableBase() {
    companion object : IMarshaller<RdContentModel> {
        override val _type: KClass<RdContentModel> = RdContentModel::class

        /**
         * The id read from the buffer is attached through withId; nothing else is read, since
         * nothing else is written.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdContentModel = RdContentModel().withId(RdId.read(buffer))
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdContentModel) = value.rdid.write(buffer)
    }

    override fun print(printer: PrettyPrinter) {
        printer.print("RdContentModel ($rdid)")
    }

    /**
     * The clone is a fresh instance without the original's id.
     */
    override fun deepClone(): RdContentModel = RdContentModel()
}
