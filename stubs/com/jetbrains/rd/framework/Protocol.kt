// Stand-in for the protocol framework's protocol (the host framework is not served by any registry).
// A protocol owns the serializer registry, the id source and its lifetime, and keeps one extension model
// per class, created on first request.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Something that lives in a protocol's tree of entities. */
interface IRdDynamic {
    val protocol: IProtocol?
}

interface IProtocol : IRdDynamic {
    val serializers: ISerializers
    val identity: IIdentities
    val lifetime: Lifetime

    fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

class Protocol(
    val name: String,
    override val serializers: ISerializers,
    override val identity: IIdentities,
    override val lifetime: Lifetime
) : IProtocol {
    private val extensions = ConcurrentHashMap<KClass<*>, Any>()

    override val protocol: IProtocol get() = this

    @Suppress("UNCHECKED_CAST")
    override fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T {
        extensions[clazz]?.let { return it as T }
        synchronized(extensions) {
            return extensions.getOrPut(clazz) { create() } as T
        }
    }
}
