// Stand-in for the protocol framework's protocol (the host framework is not served by any registry).
// A protocol owns the serializer registry, the id source and its lifetime, and keeps one extension model
// per class, created on first request, and the scheduler its entities are used on.
package com.jetbrains.rd.framework

import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IScheduler
import com.jetbrains.rd.util.reactive.SynchronousScheduler
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Something that lives in a protocol's tree of entities. */
interface IRdDynamic {
    val protocol: IProtocol?
}

/** The protocol of a bound entity; throws when it is not bound. */
val IRdDynamic.protocolOrThrow: IProtocol get() = protocol ?: throw IllegalStateException("Not bound: $this")

interface IProtocol : IRdDynamic {
    val serializers: ISerializers
    val scheduler: IScheduler
    val identity: IIdentities
    val lifetime: Lifetime
    val wire: IWire

    fun <T : Any> getOrCreateExtension(clazz: KClass<T>, create: () -> T): T
}

class Protocol(
    val name: String,
    override val serializers: ISerializers,
    override val identity: IIdentities,
    override val lifetime: Lifetime,
    override val scheduler: IScheduler = SynchronousScheduler,
    override val wire: IWire = Wire()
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
