// Stand-in for the protocol framework's serializers (the host framework is not served by any registry).
// A marshaller reads and writes one type. The registry finds marshallers by id (when reading) and by the
// value's class (when writing); a polymorphic value goes out as its type id, its payload length and its
// payload. A type id that is not registered is read through the abstract declaration's unknown instance,
// which keeps the raw payload so it can be written out again unchanged.
package com.jetbrains.rd.framework

import com.jetbrains.rd.framework.base.ISerializersOwner
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

interface ISerializer<T> {
    fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T
    fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T)
}

interface IMarshaller<T : Any> : ISerializer<T> {
    val _type: KClass<*>

    /** Type id on the wire; by default derived from the type's simple name. */
    val id: RdId get() = RdId.Null.mix(_type.java.simpleName)
}

/** Companion of an abstract type: builds the stand-in for a subtype this side does not know. */
interface IAbstractDeclaration<T> {
    fun readUnknownInstance(ctx: SerializationCtx, buffer: AbstractBuffer, unknownId: RdId, size: Int): T
}

/** A value read for an unregistered type id; it is written back under that id. */
interface IUnknownInstance {
    val unknownId: RdId
}

class SerializationCtx(val serializers: ISerializers)

interface ISerializers {
    fun <T : Any> register(serializer: IMarshaller<T>)

    /** Runs [owner]'s registrations once per registry; false if they already ran. */
    fun registerSerializersOwnerOnce(owner: ISerializersOwner): Boolean

    fun <T : Any> readPolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>? = null): T

    fun <T> writePolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, value: T)
}

class Serializers : ISerializers {
    private val byId = ConcurrentHashMap<RdId, IMarshaller<*>>()
    private val byClassName = ConcurrentHashMap<String, IMarshaller<*>>()
    private val owners = ConcurrentHashMap.newKeySet<ISerializersOwner>()

    override fun <T : Any> register(serializer: IMarshaller<T>) {
        val id = serializer.id
        val existing = byId.putIfAbsent(id, serializer)
        if (existing != null && existing !== serializer && typeName(existing) != typeName(serializer))
            throw IllegalStateException("id $id is taken by ${typeName(existing)}, cannot register ${typeName(serializer)}")
        byClassName.putIfAbsent(typeName(serializer), serializer)
    }

    override fun registerSerializersOwnerOnce(owner: ISerializersOwner): Boolean = owners.add(owner)

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> readPolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, abstractDeclaration: IAbstractDeclaration<T>?): T {
        val id = RdId.read(buffer)
        if (id.isNull) throw IllegalStateException("null polymorphic value where a value is expected")
        val size = buffer.readInt()
        val marshaller = byId[id] as IMarshaller<T>?
        if (marshaller != null) return marshaller.read(ctx, buffer)
        if (abstractDeclaration != null) return abstractDeclaration.readUnknownInstance(ctx, buffer, id, size)
        throw IllegalStateException("no serializer registered for id $id")
    }

    @Suppress("UNCHECKED_CAST")
    override fun <T> writePolymorphic(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) {
        if (value == null) {
            RdId.Null.write(buffer)
            return
        }
        val marshaller = byClassName[value.javaClass.name] as IMarshaller<Any>?
            ?: throw IllegalStateException("no serializer registered for ${value.javaClass.name}")
        val id = (value as? IUnknownInstance)?.unknownId ?: marshaller.id
        id.write(buffer)
        val sizePosition = buffer.position
        buffer.writeInt(0)
        marshaller.write(ctx, buffer, value)
        val end = buffer.position
        buffer.position = sizePosition
        buffer.writeInt(end - sizePosition - 4)
        buffer.position = end
    }

    private fun typeName(marshaller: IMarshaller<*>): String =
        if (marshaller is LazyCompanionMarshaller) marshaller.className else marshaller._type.javaObjectType.name
}

/** Serializes values of an abstract type through the registry. */
class AbstractPolymorphic<T : Any>(private val declaration: IAbstractDeclaration<T>) : ISerializer<T> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = ctx.serializers.readPolymorphic(ctx, buffer, declaration)
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = ctx.serializers.writePolymorphic(ctx, buffer, value)
}

/** Marshaller of a class named by [className]; the class and its companion marshaller load on first use. */
class LazyCompanionMarshaller(
    override val id: RdId,
    private val classLoader: ClassLoader,
    val className: String,
    private val type: KClass<*>?
) : IMarshaller<Any> {
    @Suppress("UNCHECKED_CAST")
    private val delegate: IMarshaller<Any> by lazy {
        Class.forName(className, true, classLoader).getField("Companion").get(null) as IMarshaller<Any>
    }

    override val _type: KClass<*> get() = type ?: delegate._type
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): Any = delegate.read(ctx, buffer)
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: Any) = delegate.write(ctx, buffer, value)
}

private class NullableSerializer<T : Any>(private val inner: ISerializer<T>) : ISerializer<T?> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T? = buffer.readNullable { inner.read(ctx, buffer) }
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T?) = buffer.writeNullable(value) { inner.write(ctx, buffer, it) }
}

fun <T : Any> ISerializer<T>.nullable(): ISerializer<T?> = NullableSerializer(this)
val <T : Any> ISerializer<T>.nullable: ISerializer<T?> get() = NullableSerializer(this)

object FrameworkMarshallers {
    private fun <T : Any> create(type: KClass<T>, read: (AbstractBuffer) -> T, write: (AbstractBuffer, T) -> Unit): IMarshaller<T> =
        object : IMarshaller<T> {
            override val _type: KClass<*> = type
            override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = read(buffer)
            override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = write(buffer, value)
        }

    val Int: IMarshaller<Int> = create(kotlin.Int::class, { it.readInt() }, { b, v -> b.writeInt(v) })
    val Bool: IMarshaller<Boolean> = create(Boolean::class, { it.readBoolean() }, { b, v -> b.writeBoolean(v) })
    val String: IMarshaller<String> = create(kotlin.String::class, { it.readString() }, { b, v -> b.writeString(v) })
    val Long: IMarshaller<Long> = create(kotlin.Long::class, { it.readLong() }, { b, v -> b.writeLong(v) })
    val Void: IMarshaller<Unit> = create(Unit::class, { }, { _, _ -> })

    inline fun <reified T : Enum<T>> enum(): UniversalMarshaller<T> =
        UniversalMarshaller(T::class, { _, buffer -> buffer.readEnum<T>() }, { _, buffer, value -> buffer.writeEnum(value) })
}

/** Marshaller made of a read function and a write function. */
open class UniversalMarshaller<T : Any>(
    override val _type: KClass<*>,
    val reader: (SerializationCtx, AbstractBuffer) -> T,
    val writer: (SerializationCtx, AbstractBuffer, T) -> Unit
) : IMarshaller<T> {
    override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): T = reader(ctx, buffer)
    override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: T) = writer(ctx, buffer, value)
}
