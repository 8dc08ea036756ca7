/*
 * Base for polymorphic color values on the rd protocol, together with the class that holds color
 * kinds this side cannot decode. The companion's readUnknownInstance copies size raw bytes from
 * the buffer, along with the type id, into AbstractColor_Unknown. That class's marshaller writes
 * those bytes back unchanged, and its instances compare by id and content.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IAbstractDeclaration
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IUnknownInstance
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

/**
 * A color sent over the protocol. Colors are written polymorphically; a color kind this side does
 * not know comes back as [AbstractColor_Unknown].
 */
abstract class AbstractColor : IPrintable {
    companion object : IAbstractDeclaration<AbstractColor> {
        /**
         * Consumes exactly size bytes, so the buffer stays aligned with the next value even though
         * the kind is unknown.
         */
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): AbstractColor =
            AbstractColor_Unknown(unknownId, ByteArray(size) { buffer.readByte() })
    }
}

/** A color of an unknown kind: keeps its payload so it is written out unchanged. */
class AbstractColor_Unknown(
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : AbstractColor(), IUnknownInstance {
    companion object : IMarshaller<AbstractColor_Unknown> {
        override val _type: KClass<AbstractColor_Unknown> = AbstractColor_Unknown::class

        /**
         * Read has no id or size to go on, so such values come only from readUnknownInstance.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): AbstractColor_Unknown =
            throw IllegalStateException("an unknown color is read through AbstractColor")

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: AbstractColor_Unknown) =
            value.unknownBytes.forEach { buffer.writeByte(it) }
    }

    /**
     * Kotlin arrays compare by identity, so the content is compared explicitly. The hash matches
     * this: an id hash h with bytes [1] gives h*31 plus the content hash of [1].
     */
    override fun equals(other: Any?): Boolean =
        other is AbstractColor_Unknown && unknownId == other.unknownId && unknownBytes.contentEquals(other.unknownBytes)

    override fun hashCode(): Int = unknownId.hashCode() * 31 + unknownBytes.contentHashCode()

    override fun print(printer: PrettyPrinter) {
        printer.print("AbstractColor_Unknown ($unknownId, ${unknownBytes.size} bytes)")
    }
}
