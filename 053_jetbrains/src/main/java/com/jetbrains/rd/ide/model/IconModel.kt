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
 * An icon sent over the protocol. Icons are written polymorphically; an icon kind this side does
 * not know comes back as [IconModel_Unknown].
 */
abstract class IconModel : IPrintable {
    companion object : IAbstractDeclaration<IconModel> {
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): IconModel =
            IconModel_Unknown(unknownId, ByteArray(size) { buffer.readByte() })
    }
}

/** An icon of an unknown kind: keeps its payload so it is written out unchanged. */
class IconModel_Unknown(
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : IconModel(), IUnknownInstance {
    companion object : IMarshaller<IconModel_Unknown> {
        override val _type: KClass<IconModel_Unknown> = IconModel_Unknown::class

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): IconModel_Unknown =
            throw IllegalStateException("an unknown icon is read through IconModel")

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: IconModel_Unknown) =
            value.unknownBytes.forEach { buffer.writeByte(it) }
    }

    override fun equals(other: Any?): Boolean =
        other is IconModel_Unknown && unknownId == other.unknownId && unknownBytes.contentEquals(other.unknownBytes)

    override fun hashCode(): Int = unknownId.hashCode() * 31 + unknownBytes.contentHashCode()

    override fun print(printer: PrettyPrinter) {
        printer.print("IconModel_Unknown ($unknownId, ${unknownBytes.size} bytes)")
    }
}
