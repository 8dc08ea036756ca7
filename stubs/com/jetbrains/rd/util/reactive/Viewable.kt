// Stand-in for the reactive framework's viewable collections and optional property (the host framework is
// not served by any registry). The collections hold their entries like plain mutable ones (a map, and a
// ViewableList with each index, can be viewed entry by entry); an optional
// property starts unset, keeps the value that is set and tells its listeners.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive

interface IMutableViewableMap<K : Any, V : Any> : MutableMap<K, V> {
    /** Calls [handler] for each entry, now and when added, with a lifetime that ends when the entry is removed. */
    fun view(lifetime: Lifetime, handler: (Lifetime, K, V) -> Unit)
}

interface IMutableViewableList<V : Any> : MutableList<V>

interface IOptProperty<T : Any> : ISource<T> {
    val valueOrNull: T?
    fun set(newValue: T)
}

open class OptProperty<T : Any> : IOptProperty<T> {
    val change = Signal<T>()

    @Volatile
    override var valueOrNull: T? = null
        protected set

    override fun set(newValue: T) {
        synchronized(this) {
            if (valueOrNull == newValue) return
            valueOrNull = newValue
        }
        change.fire(newValue)
    }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        change.advise(lifetime, handler)
        val current = valueOrNull
        if (current != null && lifetime.isAlive) handler(current)
    }
}

val <T : Any> IOptProperty<T>.valueOrThrow: T get() = valueOrNull ?: throw IllegalStateException("Property has no value")

/** A list whose entries can be viewed: each gets a lifetime that ends when it is removed. */
class ViewableList<V : Any> : IMutableViewableList<V>, MutableList<V> by java.util.Collections.synchronizedList(ArrayList()) {
    private val added = Signal<Pair<Int, V>>()
    private val entryLifetimes = java.util.IdentityHashMap<V, com.jetbrains.rd.util.lifetime.LifetimeDefinition>()

    override fun add(element: V): Boolean {
        val index = synchronized(this) { size.also { add(it, element) } }
        added.fire(index to element)
        return true
    }

    override fun remove(element: V): Boolean {
        val removed = synchronized(this) { removeAt(indexOf(element).takeIf { it >= 0 } ?: return false); entryLifetimes.remove(element) }
        removed?.terminate()
        return true
    }

    /** Calls [handler] for each entry, now and when added, with a lifetime that ends when the entry is removed. */
    fun view(lifetime: Lifetime, handler: (Lifetime, Int, V) -> Unit) {
        val existing = synchronized(this) { toList() }
        added.advise(lifetime) { (index, value) -> handler(entryLifetime(lifetime, value), index, value) }
        existing.forEachIndexed { index, value -> handler(entryLifetime(lifetime, value), index, value) }
    }

    private fun entryLifetime(lifetime: Lifetime, value: V): Lifetime {
        val entry = synchronized(this) { entryLifetimes.getOrPut(value) { com.jetbrains.rd.util.lifetime.LifetimeDefinition() } }
        val nested = lifetime.createNested()
        entry.onTermination { nested.terminate() }
        return nested
    }
}
