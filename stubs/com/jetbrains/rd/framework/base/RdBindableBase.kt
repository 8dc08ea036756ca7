// Stand-in for the protocol framework's bindable entities and extension models (the host framework is not
// served by any registry). An entity gets its id from identify() (children get ids mixed from their names),
// is bound under a parent for a lifetime together with its children and unbound when the lifetime ends.
// An extension model registers its owner's serializers with the protocol when it is bound.
package com.jetbrains.rd.framework.base

import com.jetbrains.rd.framework.IIdentities
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdDynamic
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import java.util.concurrent.ConcurrentHashMap

interface IRdBindable : IRdDynamic, IPrintable {
    val rdid: RdId
    fun identify(identities: IIdentities, id: RdId)
    fun bind(lifetime: Lifetime, parent: IRdDynamic, name: String)
    fun deepClone(): IRdBindable
}

interface ISerializersOwner {
    /** Registers this owner's serializers once per registry. */
    fun register(serializers: ISerializers) {
        if (serializers.registerSerializersOwnerOnce(this)) registerSerializersCore(serializers)
    }

    fun registerSerializersCore(serializers: ISerializers)
}

abstract class RdBindableBase : IRdBindable {
    final override var rdid: RdId = RdId.Null
        internal set

    val bindableChildren: MutableList<Pair<String, Any?>> = mutableListOf()

    @Volatile
    var parent: IRdDynamic? = null
        private set
    private var bindLifetime: Lifetime? = null
    private var identities: IIdentities? = null
    private val extensions = ConcurrentHashMap<String, Any>()

    override val protocol: IProtocol? get() = parent?.protocol
    val isBound: Boolean get() = parent != null

    override fun identify(identities: IIdentities, id: RdId) {
        this.identities = identities
        rdid = id
        for ((name, child) in bindableChildren) (child as? IRdBindable)?.identify(identities, id.mix(".$name"))
        for ((name, ext) in extensions) (ext as? IRdBindable)?.identify(identities, id.mix(".$name"))
    }

    override fun bind(lifetime: Lifetime, parent: IRdDynamic, name: String) {
        synchronized(this) {
            if (this.parent != null) throw IllegalStateException("$name is already bound")
            this.parent = parent
            bindLifetime = lifetime
        }
        lifetime.onTermination {
            synchronized(this) {
                this.parent = null
                bindLifetime = null
            }
        }
        for ((childName, child) in bindableChildren) (child as? IRdBindable)?.bind(lifetime, this, childName)
        for ((extName, ext) in extensions) (ext as? IRdBindable)?.bind(lifetime, this, extName)
    }

    /** The extension stored under [name], created by [create] on first request (identified and bound like a child). */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getOrCreateExtension(name: String, create: () -> T): T {
        synchronized(this) {
            extensions[name]?.let { return it as T }
            val ext = create()
            extensions[name] = ext
            if (ext is IRdBindable) {
                identities?.let { ext.identify(it, rdid.mix(".$name")) }
                val lt = bindLifetime
                if (lt != null) ext.bind(lt, this, name)
            }
            return ext
        }
    }

    override fun print(printer: PrettyPrinter) {
        printer.print("${javaClass.simpleName} ($rdid)")
    }
}

abstract class RdExtBase : RdBindableBase() {
    enum class ExtThreadingKind { Default }

    abstract val serializersOwner: ISerializersOwner
    abstract val serializationHash: Long
    open val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default

    override fun bind(lifetime: Lifetime, parent: IRdDynamic, name: String) {
        parent.protocol?.let { serializersOwner.register(it.serializers) }
        super.bind(lifetime, parent, name)
    }
}

/** Bindable values are cloned (fresh reactive state); plain values are shared. */
@Suppress("UNCHECKED_CAST")
fun <T> T.deepClonePolymorphic(): T = if (this is IRdBindable) deepClone() as T else this

/** Gives an entity read from the wire the id it had on the other side. */
fun <T : RdBindableBase> T.withId(id: RdId): T {
    rdid = id
    return this
}
