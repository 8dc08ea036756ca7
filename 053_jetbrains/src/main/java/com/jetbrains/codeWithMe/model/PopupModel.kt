package com.jetbrains.codeWithMe.model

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
 * A popup's content sent over the protocol. Popups are written polymorphically; a popup kind this
 * side does not know comes back as [PopupModel_Unknown].
 */
abstract class PopupModel : IPrintable {
    companion object : IAbstractDeclaration<PopupModel> {
        override fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): PopupModel =
            PopupModel_Unknown(unknownId, ByteArray(size) { buffer.readByte() })
    }
}

/** A popup of an unknown kind: keeps its payload so it is written out unchanged. */
class PopupModel_Unknown(
    override val unknownId: RdId,
    val unknownBytes: ByteArray
) : PopupModel(), IUnknownInstance {
    companion object : IMarshaller<PopupModel_Unknown> {
        override val _type: KClass<PopupModel_Unknown> = PopupModel_Unknown::class

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): PopupModel_Unknown =
            throw IllegalStateException("an unknown popup is read through PopupModel")

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: PopupModel_Unknown) =
            value.unknownBytes.forEach { buffer.writeByte(it) }
    }

    override fun equals(other: Any?): Boolean =
        other is PopupModel_Unknown && unknownId == other.unknownId && unknownBytes.contentEquals(other.unknownBytes)

    override fun hashCode(): Int = unknownId.hashCode() * 31 + unknownBytes.contentHashCode()

    override fun print(printer: PrettyPrinter) {
        printer.print("PopupModel_Unknown ($unknownId, ${unknownBytes.size} bytes)")
    }
}
