package com.jetbrains.rd.platform.util.idea

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

/** A service whose lifetime ends when it is disposed. */
abstract class LifetimedService {
    private val serviceLifetimeDefinition = LifetimeDefinition()
    val serviceLifetime: Lifetime get() = serviceLifetimeDefinition

    open fun dispose() {
        serviceLifetimeDefinition.terminate()
    }
}
