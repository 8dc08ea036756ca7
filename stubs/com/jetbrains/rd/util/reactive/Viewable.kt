// Stand-in for the reactive framework's viewable collections and optional property (the host framework is
// not served by any registry). The collections hold their entries like plain mutable ones (a map can be
// viewed entry by entry); an optional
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
