/*
 * Declares the rd protocol model for moving files between two sides, along with the marshallers of
 * its value types. FileTransmissionModel is an extension identified and bound under a fixed name.
 * Its optional properties hold the settings, `sessions` maps each FileTransmissionRequest to a
 * FileTransmissionSession, and `fetchFile` is a call from a path string to a nullable request. A
 * session carries file chunks as a signal, and acknowledgements either as a signal or as an
 * optional length. Every marshaller writes fields in a fixed order and reads them back in that
 * same order, so each read and write pair must change together.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdOptionalProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlin.reflect.KClass

/**
 * Model of file transfers between the two sides: a session per request carries the file in chunks,
 * the receiving side acknowledges them; the sizes and the experimental flow control are settings.
 */
class FileTransmissionModel private constructor(
    val experimentalMode: RdOptionalProperty<Boolean>,
    val chunkSizeKB: RdOptionalProperty<Int>,
    val packetSizeKB: RdOptionalProperty<Int>,
    val ackSizeKB: RdOptionalProperty<Int>,
    val sessions: RdMap<FileTransmissionRequest, FileTransmissionSession>,
    val fetchFile: RdCall<String, FileTransmissionRequest?>
) : RdExtBase() {
    /**
     * Registers the marshallers of the three value types, so the protocol's serializers can encode
     * the map keys and values and the chunk signal.
     */
    companion object : ISerializersOwner {
        override fun registerSerializersCore(serializers: ISerializers) {
            serializers.register(FileTransmissionRequest)
            serializers.register(FileTransmissionSession)
            serializers.register(FileTransmissionChunk)
        }

        /**
         * identify runs before bind: it gives the model an id derived from the null id and the
         * fixed name, and ids reach the children registered below. The name used for identify and
         * bind must be the same on both sides.
         */
        fun create(lifetime: Lifetime, protocol: IProtocol): FileTransmissionModel = FileTransmissionModel().apply {
            identify(protocol.identity, RdId.Null.mix("FileTransmissionModel"))
            bind(lifetime, protocol, "FileTransmissionModel")
        }

        /**
         * A constant, returned by the serializationHash override below.
         */
        const val serializationHash = -4411950318541287245L
    }

    override val serializersOwner: ISerializersOwner get() = FileTransmissionModel
    override val serializationHash: Long get() = FileTransmissionModel.serializationHash

    /**
     * Registers the six children under their names, so that identify and bind reach each of them.
     */
    init {
        bindableChildren.add("experimentalMode" to experimentalMode)
        bindableChildren.add("chunkSizeKB" to chunkSizeKB)
        bindableChildren.add("packetSizeKB" to packetSizeKB)
        bindableChildren.add("ackSizeKB" to ackSizeKB)
        bindableChildren.add("sessions" to sessions)
        bindableChildren.add("fetchFile" to fetchFile)
    }

    /**
     * Builds unbound entities with a marshaller for each value type. The call's result marshaller
     * is made nullable, so fetchFile can answer null.
     */
    private constructor() : this(
        RdOptionalProperty(FrameworkMarshallers.Bool),
        RdOptionalProperty(FrameworkMarshallers.Int),
        RdOptionalProperty(FrameworkMarshallers.Int),
        RdOptionalProperty(FrameworkMarshallers.Int),
        RdMap(FileTransmissionRequest, FileTransmissionSession),
        RdCall(FrameworkMarshallers.String, FileTransmissionRequest.nullable())
    )

    /**
     * Clones each child into a new model, which is then neither identified nor bound.
     */
    override fun deepClone(): FileTransmissionModel = FileTransmissionModel(
        experimentalMode.deepClone(), chunkSizeKB.deepClone(), packetSizeKB.deepClone(), ackSizeKB.deepClone(),
        sessions.deepClone(), fetchFile.deepClone()
    )
}

/** A file asked for or offered under [name]; [uuid] tells apart transfers of files with one name. */
data class FileTransmissionRequest(val name: String, val uuid: String) {
    /**
     * Writes name, then uuid, as two strings, and reads them back in the same order. Swapping the
     * order would swap the fields on the other side.
     */
    companion object : IMarshaller<FileTransmissionRequest> {
        override val _type: KClass<*> = FileTransmissionRequest::class

        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) = FileTransmissionRequest(buffer.readString(), buffer.readString())

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FileTransmissionRequest) {
            buffer.writeString(value.name)
            buffer.writeString(value.uuid)
        }
    }
}

/** One transfer: the sender fires [chunk]s, the receiver answers with [ack] or, in experimental mode, [ackLength]. */
class FileTransmissionSession private constructor(
    val chunk: RdSignal<FileTransmissionChunk>,
    val ack: RdSignal<Unit>,
    val ackLength: RdOptionalProperty<Long>
) : RdBindableBase() {
    companion object : IMarshaller<FileTransmissionSession> {
        override val _type: KClass<*> = FileTransmissionSession::class

        /**
         * Reads the session's own id first, then the three children in the order write puts them,
         * and attaches the id with withId.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): FileTransmissionSession {
            val id = RdId.read(buffer)
            val chunk = RdSignal.read(ctx, buffer, FileTransmissionChunk)
            val ack = RdSignal.read(ctx, buffer, FrameworkMarshallers.Void)
            val ackLength = RdOptionalProperty.read(ctx, buffer, FrameworkMarshallers.Long)
            return FileTransmissionSession(chunk, ack, ackLength).withId(id)
        }

        /**
         * The order here, id then chunk, ack and ackLength, must match read above.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FileTransmissionSession) {
            value.rdid.write(buffer)
            RdSignal.write(ctx, buffer, value.chunk)
            RdSignal.write(ctx, buffer, value.ack)
            RdOptionalProperty.write(ctx, buffer, value.ackLength)
        }
    }

    /**
     * Registers the children by name so that binding the session also binds its signals and
     * property.
     */
    init {
        bindableChildren.add("chunk" to chunk)
        bindableChildren.add("ack" to ack)
        bindableChildren.add("ackLength" to ackLength)
    }

    /**
     * Builds a session with fresh children. ack uses the Void marshaller, so its Unit value
     * carries no bytes.
     */
    constructor() : this(RdSignal(FileTransmissionChunk), RdSignal(FrameworkMarshallers.Void), RdOptionalProperty(FrameworkMarshallers.Long))

    /**
     * Clones each child into a new, unbound session.
     */
    override fun deepClone(): FileTransmissionSession = FileTransmissionSession(chunk.deepClone(), ack.deepClone(), ackLength.deepClone())
}

/** A piece of the file; [eof] marks the last one, [error] tells why the sender stopped. */
class FileTransmissionChunk(val bytes: ByteArray, val eof: Boolean, val error: String?) {
    /**
     * Wire layout: the byte array, the eof flag, then the error as a nullable string, written
     * through writeNullable.
     */
    companion object : IMarshaller<FileTransmissionChunk> {
        override val _type: KClass<*> = FileTransmissionChunk::class

        /**
         * Kotlin evaluates constructor arguments from left to right, so the three reads follow the
         * wire order.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer) =
            FileTransmissionChunk(buffer.readByteArray(), buffer.readBoolean(), buffer.readNullable { buffer.readString() })

        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: FileTransmissionChunk) {
            buffer.writeByteArray(value.bytes)
            buffer.writeBoolean(value.eof)
            buffer.writeNullable(value.error) { buffer.writeString(it) }
        }
    }
}
