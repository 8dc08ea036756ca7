// Stand-in for the protocol framework's reactive entities (the host framework is not served by any registry):
// properties, optional properties, signals, maps and lists that are also bindable entities. Locally they
// behave as their plain reactive counterparts (a set value is read back, a fired signal reaches its
// listeners, a map tells its viewers of added and removed entries and binds the entities put in it), except
// that a bound signal hands its values to its protocol's scheduler, as a wire delivers them to the other side;
// as fields of a model they are written as their id (and value), and read back with that id.
package com.jetbrains.rd.framework.impl

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.ISerializer
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.base.IRdBindable
import com.jetbrains.rd.framework.base.RdBindableBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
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
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The entities here talk to no wire. Setting a property, putting into a map or firing a signal
 * changes only the local object. The framework's entities also send each change over their
 * protocol's wire to the other side.
 */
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

    /** A bound signal's value is queued on its protocol's scheduler (later, unless it is the synchronous one), as a wire delivers it. */
    override fun fire(value: T) {
        // The framework's signal fires its local listeners at once when it sends a value. This
        // stub instead queues them on the protocol's scheduler, so with a scheduler that defers
        // work the listeners run later. An unbound signal still fires directly.
        val scheduler = protocol?.scheduler ?: return local.fire(value)
        scheduler.queue { local.fire(value) }
    }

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

    private val viewers = CopyOnWriteArrayList<Pair<Lifetime, (Lifetime, K, V) -> Unit>>()
    private val entryLifetimes = HashMap<K, MutableList<LifetimeDefinition>>()
    private var identities: IIdentities? = null
    private var boundLifetime: Lifetime? = null

    override fun identify(identities: IIdentities, id: RdId) {
        super.identify(identities, id)
        this.identities = identities
    }

    override fun bind(lifetime: Lifetime, parent: IRdDynamic, name: String) {
        super.bind(lifetime, parent, name)
        boundLifetime = lifetime
        lifetime.onTermination { boundLifetime = null }
        synchronized(map) { map.toList() }.forEach { (k, v) -> startEntry(k, v, bindOnly = true) }
    }

    // A bindable value is bound under this map while it stays in it; each viewer gets a lifetime per entry.
    private fun startEntry(key: K, value: V, bindOnly: Boolean = false) {
        val defs = synchronized(entryLifetimes) { entryLifetimes.getOrPut(key) { mutableListOf() } }
        val lt = boundLifetime
        if (lt != null && value is IRdBindable) {
            val def = lt.createNested().also { synchronized(entryLifetimes) { defs.add(it) } }
            identities?.let { value.identify(it, it.next(rdid)) }
            value.bind(def, this, "[$key]")
        }
        if (bindOnly) return
        for ((viewerLt, handler) in viewers) {
            val def = viewerLt.createNested().also { synchronized(entryLifetimes) { defs.add(it) } }
            handler(def, key, value)
        }
    }

    private fun endEntry(key: K) {
        synchronized(entryLifetimes) { entryLifetimes.remove(key) }?.asReversed()?.forEach { it.terminate() }
    }

    override fun put(key: K, value: V): V? {
        val old = map.put(key, value)
        if (old !== value) {
            if (old != null) endEntry(key)
            startEntry(key, value)
        }
        return old
    }

    override fun putAll(from: Map<out K, V>) = from.forEach { (k, v) -> put(k, v) }

    override fun remove(key: K): V? = map.remove(key)?.also { endEntry(key) }

    override fun clear() = synchronized(map) { map.keys.toList() }.forEach { remove(it) }

    override fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit) {
        val viewer = lifetime to handler
        if (!lifetime.onTerminationIfAlive { viewers.remove(viewer) }) return
        viewers.add(viewer)
        for ((k, v) in synchronized(map) { map.toList() }) {
            val def = lifetime.createNested()
            synchronized(entryLifetimes) { entryLifetimes.getOrPut(k) { mutableListOf() }.add(def) }
            handler(def, k, v)
        }
    }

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

/**
 * Unlike the framework's list, which binds bindable elements and tells viewers of each change,
 * this one only delegates to a synchronized ArrayList. Adding or removing elements here binds
 * nothing and notifies no viewer.
 */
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
