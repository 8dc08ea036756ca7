// Stand-in for the protocol framework's reactive entities (the host framework is not served by any registry):
// properties, optional properties, signals, maps and lists that are also bindable entities. Locally they
// behave as their plain reactive counterparts (a set value is read back, a fired signal reaches its
// listeners); as fields of a model they are written as their id (and value), and read back with that id.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IOptProperty
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import java.util.Collections

abstract class RdReactiveBase : RdBindableBase() {
    /** Set by models for values that need no nested binding. */
    var optimizeNested: Boolean = false

    protected fun printHeader(printer: PrettyPrinter) = printer.print("${javaClass.simpleName} ($rdid): ")
}

class RdProperty<T> private constructor(private val local: Property<T>, val valueSerializer: ISerializer<T>) :
    RdReactiveBase(), IProperty<T> by local {

    constructor(defaultValue: T, valueSerializer: ISerializer<T>) : this(Property(defaultValue), valueSerializer)

    override fun print(printer: PrettyPrinter) {
        printHeader(printer)
        value.print(printer)
    }

    override fun deepClone(): RdProperty<T> = RdProperty(value.deepClonePolymorphic(), valueSerializer)

    companion object {
        fun <T> read(ctx: SerializationCtx, buffer: AbstractBuffer, valueSerializer: ISerializer<T>): RdProperty<T> {
            val id = RdId.read(buffer)
            val value = valueSerializer.read(ctx, buffer)
            return RdProperty(value, valueSerializer).withId(id)
        }

        fun <T> write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdProperty<T>) {
            value.rdid.write(buffer)
            value.valueSerializer.write(ctx, buffer, value.value)
        }
    }
}

class RdOptionalProperty<T : Any> private constructor(private val local: OptProperty<T>, val valueSerializer: ISerializer<T>) :
    RdReactiveBase(), IOptProperty<T> by local {

    constructor(valueSerializer: ISerializer<T>) : this(OptProperty(), valueSerializer)

    override fun print(printer: PrettyPrinter) {
        printHeader(printer)
        val current = valueOrNull
        if (current == null) printer.print("<not initialized>") else current.print(printer)
    }

    override fun deepClone(): RdOptionalProperty<T> =
        RdOptionalProperty(valueSerializer).also { clone -> valueOrNull?.let { clone.set(it.deepClonePolymorphic()) } }

    companion object {
        fun <T : Any> read(ctx: SerializationCtx, buffer: AbstractBuffer, valueSerializer: ISerializer<T>): RdOptionalProperty<T> {
            val id = RdId.read(buffer)
            val value = buffer.readNullable { valueSerializer.read(ctx, buffer) }
            return RdOptionalProperty(valueSerializer).withId(id).also { prop -> value?.let { prop.set(it) } }
        }

        fun <T : Any> write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdOptionalProperty<T>) {
            value.rdid.write(buffer)
            buffer.writeNullable(value.valueOrNull) { value.valueSerializer.write(ctx, buffer, it) }
        }
    }
}

class RdSignal<T> private constructor(private val local: Signal<T>, val valueSerializer: ISerializer<T>) :
    RdReactiveBase(), ISignal<T> by local {

    constructor(valueSerializer: ISerializer<T>) : this(Signal(), valueSerializer)

    override fun print(printer: PrettyPrinter) {
        printHeader(printer)
        printer.print("<signal>")
    }

    override fun deepClone(): RdSignal<T> = RdSignal(valueSerializer)

    companion object {
        fun <T> read(ctx: SerializationCtx, buffer: AbstractBuffer, valueSerializer: ISerializer<T>): RdSignal<T> =
            RdSignal(valueSerializer).withId(RdId.read(buffer))

        fun <T> write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdSignal<T>) = value.rdid.write(buffer)
    }
}

class RdMap<K : Any, V : Any> private constructor(
    val keySerializer: ISerializer<K>,
    val valueSerializer: ISerializer<V>,
    private val map: MutableMap<K, V>
) : RdReactiveBase(), IMutableViewableMap<K, V>, MutableMap<K, V> by map {

    constructor(keySerializer: ISerializer<K>, valueSerializer: ISerializer<V>) :
        this(keySerializer, valueSerializer, Collections.synchronizedMap(LinkedHashMap()))

    override fun print(printer: PrettyPrinter) {
        printHeader(printer)
        printer.print("[")
        synchronized(map) {
            map.entries.forEachIndexed { i, (k, v) ->
                if (i > 0) printer.print(", ")
                k.print(printer); printer.print(" => "); v.print(printer)
            }
        }
        printer.print("]")
    }

    override fun deepClone(): RdMap<K, V> = RdMap(keySerializer, valueSerializer).also { clone ->
        synchronized(map) { map.forEach { (k, v) -> clone[k] = v.deepClonePolymorphic() } }
    }
}

class RdList<V : Any> private constructor(val valueSerializer: ISerializer<V>, private val list: MutableList<V>) :
    RdReactiveBase(), IMutableViewableList<V>, MutableList<V> by list {

    constructor(valueSerializer: ISerializer<V>) : this(valueSerializer, Collections.synchronizedList(ArrayList()))

    override fun print(printer: PrettyPrinter) {
        printHeader(printer)
        synchronized(list) { list.toList() }.print(printer)
    }

    override fun deepClone(): RdList<V> = RdList(valueSerializer).also { clone ->
        synchronized(list) { list.forEach { clone.add(it.deepClonePolymorphic()) } }
    }
}
