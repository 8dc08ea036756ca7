/*
 * Defines a protocol extension that holds one synchronized map from int keys to DeferredIconResult
 * values. The companion registers the marshallers for both deferred icon types. Through create, it
 * also registers the IdeRoot serializers, gives the model an id derived from its name and binds it
 * to a lifetime and protocol. The private no-argument constructor builds the map with an Int key
 * marshaller and the DeferredIconResult value marshaller. It adds the map to bindableChildren, so
 * binding the model also binds the map. deepClone wraps a deep copy of the map in a new model,
 * which this code neither identifies nor binds.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.string.PrettyPrinter

class DeferredIconsModel private constructor(
    private val _deferredIcons: RdMap<Int, DeferredIconResult>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * Registering both types lets the polymorphic reads and writes in their marshallers
         * resolve these subtypes.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
            serializers.register(DeferredIconRequest)
            serializers.register(DeferredIconResult)
        }
        
        
        @JvmStatic
        @JvmName("internalCreateModel")
        @Deprecated("Use create instead", ReplaceWith("create(lifetime, protocol)"))
        fun internalCreateModel(lifetime: Lifetime, protocol: IProtocol): DeferredIconsModel  {
            @Suppress("DEPRECATION")
            return create(lifetime, protocol)
        }
        
        @JvmStatic
        @Deprecated("Use protocol.deferredIconsModel or revise the extension scope instead", ReplaceWith("protocol.deferredIconsModel"))
        fun create(lifetime: Lifetime, protocol: IProtocol): DeferredIconsModel  {
            // The serializers are registered before the new model is identified and bound.
            IdeRoot.register(protocol.serializers)
            
            return DeferredIconsModel().apply {
                // Mixing the fixed name into RdId.Null gives a deterministic id, so each side that
                // uses the same name derives the same id.
                identify(protocol.identity, RdId.Null.mix("DeferredIconsModel"))
                bind(lifetime, protocol, "DeferredIconsModel")
            }
        }
        
        
        const val serializationHash = 7370171699235283561L
        
    }
    override val serializersOwner: ISerializersOwner get() = DeferredIconsModel
    override val serializationHash: Long get() = DeferredIconsModel.serializationHash
    
    //fields
    val deferredIcons: IMutableViewableMap<Int, DeferredIconResult> get() = _deferredIcons
    //initializer
    init {
        _deferredIcons.optimizeNested = true
    }
    
    init {
        // The map is bound under the name "deferredIcons" whenever the model itself is bound.
        bindableChildren.add("deferredIcons" to _deferredIcons)
    }
    
    //secondary constructor
    private constructor(
    ) : this(
        RdMap<Int, DeferredIconResult>(FrameworkMarshallers.Int, DeferredIconResult)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("DeferredIconsModel (")
        printer.indent {
            print("deferredIcons = "); _deferredIcons.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): DeferredIconsModel   {
        // The copy goes through the private primary constructor, so the init blocks run again for
        // the cloned map.
        return DeferredIconsModel(
            _deferredIcons.deepClonePolymorphic()
        )
    }
}
