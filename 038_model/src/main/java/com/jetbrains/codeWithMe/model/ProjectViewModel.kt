/*
 * Root reactive extension that shares project-view state between protocol peers: a content model,
 * a list of panes, the id of the current pane, and a signal carrying a pane id to activate. The
 * companion registers lazy marshallers for the polymorphic model types by class name, so each
 * class is loaded through the companion's class loader only when first needed. Each child is added
 * to bindableChildren under a fixed name, so binding the ext binds them all. The internal
 * no-argument constructor builds the empty default state, and deepClone copies every child into a
 * new instance.
 */
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.LazyCompanionMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.impl.RdList
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.IMutableViewableList
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.PrettyPrinter

class ProjectViewModel private constructor(
    val contentModel: RdContentModel,
    private val _panes: RdList<RdProjectViewPaneBase>,
    private val _currentPane: RdProperty<String?>,
    private val _activate: RdSignal<String?>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        override fun registerSerializersCore(serializers: ISerializers)  {
            // Resolves the named classes through the loader that loaded the companion. The !!
            // throws if that loader is null.
            val classLoader = javaClass.classLoader!!
            serializers.register(LazyCompanionMarshaller(RdId(-7873470007175454464L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectScope", null))
            serializers.register(LazyCompanionMarshaller(RdId(2782460203758536123L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectViewItemDescriptor", null))
            serializers.register(LazyCompanionMarshaller(RdId(-8194086459432821460L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectViewItem", null))
            serializers.register(LazyCompanionMarshaller(RdId(-8928061435926678163L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectViewNavigation", null))
            serializers.register(LazyCompanionMarshaller(RdId(-3858347732827309705L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectViewDndAction", null))
            serializers.register(LazyCompanionMarshaller(RdId(-8206256992644099979L), classLoader, "com.jetbrains.codeWithMe.model.RdContentModel", null))
            serializers.register(LazyCompanionMarshaller(RdId(-3858350134012542581L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectViewAsyncPane", null))
            serializers.register(LazyCompanionMarshaller(RdId(2242631958822226468L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectViewBePane", null))
            serializers.register(LazyCompanionMarshaller(RdId(4758275245810692317L), classLoader, "com.jetbrains.codeWithMe.model.RdProjectViewPaneBase_Unknown", null))
        }
        
        
        /**
         * One serializer shared by currentPane and activate, so both encode null and strings the
         * same way.
         */
        private val __StringNullableSerializer = FrameworkMarshallers.String.nullable()
        
        const val serializationHash = 2242231725472858968L
        
    }
    /**
     * Both overrides point at the companion, so every instance reports the same serializer
     * registrations and the same hash.
     */
    override val serializersOwner: ISerializersOwner get() = ProjectViewModel
    override val serializationHash: Long get() = ProjectViewModel.serializationHash
    
    //fields
    val panes: IMutableViewableList<RdProjectViewPaneBase> get() = _panes
    /**
     * Exposes the backing RdProperty only through its read-write interface.
     */
    val currentPane: IProperty<String?> get() = _currentPane
    /**
     * Callers fire and subscribe through the signal interface; the payload is a nullable pane id.
     */
    val activate: ISignal<String?> get() = _activate
    //initializer
    init {
        // Init blocks run in declaration order, so this flag is already set when the next block
        // registers the property as a child.
        _currentPane.optimizeNested = true
    }
    
    init {
        // Each name is the key under which the child is bound, and the four children are added in
        // constructor order.
        bindableChildren.add("contentModel" to contentModel)
        bindableChildren.add("panes" to _panes)
        bindableChildren.add("currentPane" to _currentPane)
        bindableChildren.add("activate" to _activate)
    }
    
    //secondary constructor
    internal constructor(
    ) : this(
        RdContentModel(),
        RdList<RdProjectViewPaneBase>(AbstractPolymorphic(RdProjectViewPaneBase)),
        RdProperty<String?>(null, __StringNullableSerializer),
        RdSignal<String?>(__StringNullableSerializer)
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter) {
        // Prints the children in constructor order, each through its own print, inside an indented
        // block.
        printer.println("ProjectViewModel (")
        printer.indent {
            print("contentModel = ")
            contentModel.print(printer)
            println()
            print("panes = ")
            _panes.print(printer)
            println()
            print("currentPane = ")
            _currentPane.print(printer)
            println()
            print("activate = ")
            _activate.print(printer)
            println()
        }
        printer.print(")")
    }
    //deepClone
    override fun deepClone(): ProjectViewModel   {
        // Builds the copy through the private constructor, so every child of the copy is its own
        // polymorphic clone rather than the same object.
        return ProjectViewModel(
            contentModel.deepClonePolymorphic(),
            _panes.deepClonePolymorphic(),
            _currentPane.deepClonePolymorphic(),
            _activate.deepClonePolymorphic()
        )
    }
    //threading
    override val extThreading: ExtThreadingKind get() = ExtThreadingKind.Default
}
