/*
 * Groups three reactive maps of popups, hints and balloons, each keyed by Int, into one rd
 * extension model. create registers the IdeRoot serializers on the protocol, gives the model an id
 * mixed from the name "PopupsModel", and then binds it under that name for the given lifetime, so
 * identify runs before bind. The init block adds each map as a bindable child, so binding the
 * model also binds all three maps. The companion registers marshallers for the model's own types,
 * and the model reports the companion's hash as its serializationHash.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.ide.model.uiautomation.BeAbstractPopup
import com.jetbrains.ide.model.uiautomation.BeHint
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.ide.model.IdeRoot
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.string.PrettyPrinter

class PopupsModel private constructor(
    private val _bePopups: RdMap<Int, BeAbstractPopup>,
    private val _hints: RdMap<Int, BeHint>,
    private val _beBalloons: RdMap<Int, BeBalloon>
) : RdExtBase() {
    //companion

    companion object : ISerializersOwner {
        /**
         * Registers ChooserPopupModel, the balloon types, AdText and PopupModel_Unknown so that
         * values of these types can be written to and read from the protocol.
         */
        override fun registerSerializersCore(serializers: ISerializers) {
            serializers.register(ChooserPopupModel)
            serializers.register(BeBalloon)
            serializers.register(BeBalloonSettings)
            serializers.register(BeBalloonLayer.marshaller)
            serializers.register(AdText)
            serializers.register(PopupModel_Unknown)
        }

        const val serializationHash = 7649169297543922460L

        @JvmStatic
        fun create(lifetime: Lifetime, protocol: IProtocol): PopupsModel  {
            IdeRoot.register(protocol.serializers)
            return PopupsModel().apply {
                // The id comes from RdId.Null mixed with a fixed name, so the same input always
                // gives the same id.
                identify(protocol.identity, RdId.Null.mix("PopupsModel"))
                bind(lifetime, protocol, "PopupsModel")
            }
        }


    }
    /**
     * Points the extension at the companion, so the serializers it registers and its hash are the
     * ones declared above.
     */
    override val serializersOwner: ISerializersOwner get() = PopupsModel

    override val serializationHash: Long get() = PopupsModel.serializationHash

    //fields
    val bePopups: IMutableViewableMap<Int, BeAbstractPopup> get() = _bePopups
    val hints: IMutableViewableMap<Int, BeHint> get() = _hints
    val beBalloons: IMutableViewableMap<Int, BeBalloon> get() = _beBalloons
    //initializer
    init {
        bindableChildren.add("bePopups" to _bePopups)
        bindableChildren.add("hints" to _hints)
        bindableChildren.add("beBalloons" to _beBalloons)
    }

    //secondary constructor
    private constructor(
    ) : this(
        RdMap<Int, BeAbstractPopup>(FrameworkMarshallers.Int, BeAbstractPopup),
        RdMap<Int, BeHint>(FrameworkMarshallers.Int, BeHint),
        RdMap<Int, BeBalloon>(FrameworkMarshallers.Int, BeBalloon)
    )

    //pretty print
    override fun print(printer: PrettyPrinter) {
        printer.println("PopupsModel (")
        printer.indent {
            print("bePopups = "); _bePopups.print(printer); println()
            print("hints = "); _hints.print(printer); println()
            print("beBalloons = "); _beBalloons.print(printer); println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): PopupsModel   {
        // Each map is cloned with deepClonePolymorphic, so the copy gets its own maps instead of
        // sharing the original ones.
        return PopupsModel(
            _bePopups.deepClonePolymorphic(),
            _hints.deepClonePolymorphic(),
            _beBalloons.deepClonePolymorphic()
        )
    }
}
