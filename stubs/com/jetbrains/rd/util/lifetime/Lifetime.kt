// Stand-in for the reactive framework's lifetime (the host framework is not served by any registry).
// A lifetime is alive until terminated; termination runs the registered actions in reverse order
// and terminates nested lifetimes first.
package com.jetbrains.rd.util.lifetime

import java.util.concurrent.CopyOnWriteArrayList

/**
 * This stub has no Canceling status, which rd puts between Alive and Terminating.
 */
enum class LifetimeStatus { Alive, Terminating, Terminated }

sealed class Lifetime {
    @Volatile
    var status: LifetimeStatus = LifetimeStatus.Alive
        internal set
    private val actions = CopyOnWriteArrayList<() -> Unit>()

    /** Runs [action] when this lifetime ends; returns false (and runs nothing) if it already ended. */
    fun onTerminationIfAlive(action: () -> Unit): Boolean {
        synchronized(this) {
            if (status != LifetimeStatus.Alive) return false
            actions.add(action)
        }
        return true
    }

    fun onTermination(action: () -> Unit) {
        if (!onTerminationIfAlive(action)) action()
    }

    fun onTermination(closeable: AutoCloseable) = onTermination { closeable.close() }

    fun createNested(): LifetimeDefinition {
        val nested = LifetimeDefinition()
        if (!onTerminationIfAlive { nested.terminate() }) nested.terminate()
        return nested
    }

    fun <T : Any> bracketIfAlive(opening: () -> T, terminationAction: () -> Unit): T? {
        if (status != LifetimeStatus.Alive) return null
        val value = opening()
        if (!onTerminationIfAlive { terminationAction() }) {
            terminationAction()
            return null
        }
        return value
    }

    internal fun terminateActions(): Boolean {
        synchronized(this) {
            if (status != LifetimeStatus.Alive) return false
            status = LifetimeStatus.Terminating
        }
        val toRun = actions.toList().asReversed()
        actions.clear()
        var failure: Throwable? = null
        for (action in toRun) {
            try {
                action()
            } catch (t: Throwable) {
                if (failure == null) failure = t else failure.addSuppressed(t)
            }
        }
        status = LifetimeStatus.Terminated
        failure?.let { throw it }
        return true
    }

    companion object {
        val Eternal: Lifetime = LifetimeDefinition()
    }
}

class LifetimeDefinition : Lifetime() {
    val lifetime: Lifetime get() = this

    /**
     * This stub ignores the flag, unlike rd, where it governs terminating while code still runs
     * under the lifetime through executeIfAlive.
     */
    fun terminate(supportsTerminationUnderExecuting: Boolean = false): Boolean {
        if (this === Eternal) return false
        return terminateActions()
    }
}

fun <T> Lifetime.bracket(opening: () -> T, terminationAction: () -> Unit): T {
    val value = opening()
    onTermination(terminationAction)
    return value
}

val Lifetime.isAlive: Boolean get() = status == LifetimeStatus.Alive
val Lifetime.isNotAlive: Boolean get() = status != LifetimeStatus.Alive
