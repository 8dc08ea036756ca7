// Stand-in for the host platform's service container (the host platform is not served by any registry).
package com.intellij.openapi.components

interface ComponentManager {
    /** The service registered under [serviceClass], or null if there is none. */
    fun <T : Any> getService(serviceClass: Class<T>): T?
}

/** Keeps one instance per service class, created on first request from its no-argument constructor. */
abstract class LazyServiceContainer : ComponentManager {
    private val services = java.util.concurrent.ConcurrentHashMap<Class<*>, Any>()

    override fun <T : Any> getService(serviceClass: Class<T>): T? =
        serviceClass.cast(services.computeIfAbsent(serviceClass) { it.getDeclaredConstructor().newInstance() })
}

inline fun <reified T : Any> ComponentManager.service(): T =
    getService(T::class.java) ?: throw IllegalStateException("Cannot find service ${T::class.java.name}")

/** The application service of type [T]. */
inline fun <reified T : Any> service(): T = com.intellij.util.application.service<T>()
