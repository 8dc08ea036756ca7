// Stand-in for the reactive framework's signals and properties (the host framework is not served by any
// registry). A signal calls the listeners advised for a live lifetime; a property keeps the value that is
// set, tells its listeners when it changes, and tells a new listener the current value at once.
package com.jetbrains.rd.util.reactive

import com.jetbrains.rd.util.Maybe
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.CopyOnWriteArrayList

interface ISource<out T> {
    fun advise(lifetime: Lifetime, handler: (T) -> Unit)

    /** Advises [handler] to be called on [scheduler] with each value of this source. */
    fun adviseOn(lifetime: Lifetime, scheduler: IScheduler, handler: (T) -> Unit) =
        advise(lifetime) { value -> scheduler.invokeOrQueue { handler(value) } }
}

interface ISignal<T> : ISource<T> {
    fun fire(value: T)
}

open class Signal<T> : ISignal<T> {
    private val listeners = CopyOnWriteArrayList<(T) -> Unit>()

    override fun fire(value: T) {
        listeners.forEach { it(value) }
    }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        if (lifetime.onTerminationIfAlive { listeners.remove(handler) }) listeners.add(handler)
    }
}

fun ISignal<Unit>.fire() = fire(Unit)

interface IPropertyView<out T> : ISource<T> {
    val value: T
    val change: ISource<T>
}

interface IProperty<T> : IPropertyView<T> {
    override var value: T
    fun set(value: T) {
        this.value = value
    }
}

open class Property<T>(initial: T) : IProperty<T> {
    override val change = Signal<T>()

    @Volatile
    private var current: T = initial

    override var value: T
        get() = current
        set(newValue) {
            synchronized(this) {
                if (current == newValue) return
                current = newValue
            }
            change.fire(newValue)
        }

    override fun advise(lifetime: Lifetime, handler: (T) -> Unit) {
        change.advise(lifetime, handler)
        if (lifetime.status == com.jetbrains.rd.util.lifetime.LifetimeStatus.Alive) handler(current)
    }
}

/** Calls [handler] with the previous value ([Maybe.None] the first time) and the new one. */
fun <T> ISource<T>.adviseWithPrev(lifetime: Lifetime, handler: (prev: Maybe<T>, cur: T) -> Unit) {
    var prev: Maybe<T> = Maybe.None
    advise(lifetime) { cur ->
        val old = prev
        prev = Maybe.Just(cur)
        handler(old, cur)
    }
}

fun <T : Any> ISource<T?>.adviseNotNull(lifetime: Lifetime, handler: (T) -> Unit) =
    advise(lifetime) { if (it != null) handler(it) }
