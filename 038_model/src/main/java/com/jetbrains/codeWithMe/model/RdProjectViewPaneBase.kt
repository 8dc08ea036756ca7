/*
 * Declares the abstract project-view pane for polymorphic rd serialization, plus a fallback
 * subtype for panes whose id this side cannot match. The abstract companion reads such a pane's
 * payload into raw bytes, and the fallback writes the same bytes back out.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * A pane of the project view. Panes are sent polymorphically; a pane kind this side does not know
 * comes back as [RdProjectViewPaneBase_Unknown].
 */
abstract class RdProjectViewPaneBase : RdBindableBase() {
    companion object : IAbstractDeclaration<RdProjectViewPaneBase> {
        /**
         * Reads exactly size bytes, so the buffer ends just past this pane's payload and the next
         * value starts where it should.
         */
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): RdProjectViewPaneBase =
            RdProjectViewPaneBase_Unknown(unknownId, ByteArray(size) { buffer.readByte() })
    }
}

/** A pane of an unknown kind: keeps its payload so it is written out unchanged. */
class RdProjectViewPaneBase_Unknown(
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : RdProjectViewPaneBase(), IUnknownInstance {
    companion object : IMarshaller<RdProjectViewPaneBase_Unknown> {
        override val _type: KClass<RdProjectViewPaneBase_Unknown> = RdProjectViewPaneBase_Unknown::class

        /**
         * Direct reading is refused, because only readUnknownInstance has both the id and the
         * payload size needed to build this type.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdProjectViewPaneBase_Unknown =
            throw IllegalStateException("an unknown pane is read through RdProjectViewPaneBase")

        /**
         * Only the kept payload is written here; the id comes back through the polymorphic layer,
         * as the AbstractPolymorphic round trip in the tests shows.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProjectViewPaneBase_Unknown) =
            value.unknownBytes.forEach { buffer.writeByte(it) }
    }

    override fun print(printer: PrettyPrinter) {
        printer.print("RdProjectViewPaneBase_Unknown ($unknownId, ${unknownBytes.size} bytes)")
    }

    /**
     * copyOf gives the clone its own array, so changing one copy's bytes leaves the other
     * unchanged.
     */
    override fun deepClone(): RdProjectViewPaneBase_Unknown = RdProjectViewPaneBase_Unknown(unknownId, unknownBytes.copyOf())
}
