/*
 * Declares an Rd extension model that holds shared document-editing state: two nullable properties
 * for the focused and last-focused text control, a signal carrying text control ids, a map from
 * document ids to document models, and a map from string keys to document ids. The public
 * no-argument constructor builds each reactive member with its serializer. Two init blocks then
 * set optimizeNested on three members and register all five as named bindable children, so they
 * bind along with the extension. print and deepClone walk the same five members in the same order.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractPolymorphic
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.ISerializers
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.ISerializersOwner
import com.jetbrains.rd.framework.base.RdExtBase
import com.jetbrains.rd.framework.impl.RdMap
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.impl.RdSignal
import com.jetbrains.rd.util.reactive.IMutableViewableMap
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.ISignal
import com.jetbrains.rd.util.string.PrettyPrinter

class CodeWithMeDocumentsOperationModel private constructor(
    private val _focusedTextControl: RdProperty<TextControlId?>,
    private val _lastFocusedTextControl: RdProperty<TextControlId?>,
    private val _navigateFromBackend: RdSignal<TextControlId>,
    private val _documents: RdMap<RdDocumentId, RdDocumentModel>,
    private val _activeClients: RdMap<String, RdDocumentId>
) : RdExtBase() {
    //companion
    
    companion object : ISerializersOwner {
        
        /**
         * Registers nothing, because each member gets its serializers passed in when it is built
         * in the secondary constructor.
         */
        override fun registerSerializersCore(serializers: ISerializers)  {
        }
        
        
        /**
         * This nullable wrapper around TextControlId's serializer is shared by both focus
         * properties, so they can start at null and later hold null.
         */
        private val __TextControlIdNullableSerializer = TextControlId.nullable()
        
        const val serializationHash = -8150230838414144917L
        
    }
    /**
     * Points the framework at the companion object, whose registerSerializersCore adds nothing.
     */
    override val serializersOwner: ISerializersOwner get() = CodeWithMeDocumentsOperationModel
    override val serializationHash: Long get() = CodeWithMeDocumentsOperationModel.serializationHash
    
    //fields
    val focusedTextControl: IProperty<TextControlId?> get() = _focusedTextControl
    val lastFocusedTextControl: IProperty<TextControlId?> get() = _lastFocusedTextControl
    val navigateFromBackend: ISignal<TextControlId> get() = _navigateFromBackend
    /**
     * Keys go through AbstractPolymorphic, so subtypes of RdDocumentId can be keys too.
     */
    val documents: IMutableViewableMap<RdDocumentId, RdDocumentModel> get() = _documents
    val activeClients: IMutableViewableMap<String, RdDocumentId> get() = _activeClients
    //initializer
    init {
        // Set only on the two properties and on activeClients, not on the signal or the documents
        // map.
        _focusedTextControl.optimizeNested = true
        _lastFocusedTextControl.optimizeNested = true
        _activeClients.optimizeNested = true
    }
    
    init {
        // Each string is the name this child is registered under within the extension, and all
        // five members are listed here.
        bindableChildren.add("focusedTextControl" to _focusedTextControl)
        bindableChildren.add("lastFocusedTextControl" to _lastFocusedTextControl)
        bindableChildren.add("navigateFromBackend" to _navigateFromBackend)
        bindableChildren.add("documents" to _documents)
        bindableChildren.add("activeClients" to _activeClients)
    }
    
    //secondary constructor
    constructor(
    ) : this(
        RdProperty<TextControlId?>(null, __TextControlIdNullableSerializer),
        RdProperty<TextControlId?>(null, __TextControlIdNullableSerializer),
        RdSignal<TextControlId>(TextControlId),
        RdMap<RdDocumentId, RdDocumentModel>(AbstractPolymorphic<RdDocumentId>(RdDocumentId), RdDocumentModel),
        RdMap<String, RdDocumentId>(FrameworkMarshallers.String, AbstractPolymorphic<RdDocumentId>(RdDocumentId))
    )
    
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        // Prints the model name, then one indented "name = value" line per member, then a closing
        // parenthesis.
        printer.println("CodeWithMeDocumentsOperationModel (")
        printer.indent {
            print("focusedTextControl = "); _focusedTextControl.print(printer); println()
            print("lastFocusedTextControl = "); _lastFocusedTextControl.print(printer); println()
            print("navigateFromBackend = "); _navigateFromBackend.print(printer); println()
            print("documents = "); _documents.print(printer); println()
            print("activeClients = "); _activeClients.print(printer); println()
        }
        printer.print(")")
    }
    
    //deepClone
    override fun deepClone(): CodeWithMeDocumentsOperationModel   {
        // Each member is cloned polymorphically and passed to the private constructor, so the init
        // blocks run again and register the clones as children.
        return CodeWithMeDocumentsOperationModel(
            _focusedTextControl.deepClonePolymorphic(),
            _lastFocusedTextControl.deepClonePolymorphic(),
            _navigateFromBackend.deepClonePolymorphic(),
            _documents.deepClonePolymorphic(),
            _activeClients.deepClonePolymorphic()
        )
    }
}
