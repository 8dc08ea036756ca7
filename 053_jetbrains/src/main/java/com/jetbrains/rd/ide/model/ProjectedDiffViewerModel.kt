/*
 * Models a diff editor backed by one polymorphic control and a reactive, nullable title that is
 * kept in sync over an rd protocol connection. The marshaller writes the entity id, then the
 * control, then the title property, and read restores them in that order before reattaching the
 * id. Both children are registered as bindable children, so binding this model also binds the
 * control and the title. Local code uses the public constructor, which starts the title as null,
 * while the private constructor serves deserialization and cloning.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.FrameworkMarshallers
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.impl.RdProperty
import com.jetbrains.rd.framework.base.deepClonePolymorphic
import com.jetbrains.rd.framework.base.withId
import com.jetbrains.rd.framework.nullable
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.string.PrettyPrinter
import kotlin.reflect.KClass

@Suppress("EXPERIMENTAL_API_USAGE","EXPERIMENTAL_UNSIGNED_LITERALS","PackageDirectoryMismatch","UnusedImport","unused","LocalVariableName","CanBeVal","PrivatePropertyName","EnumEntryName","ClassName","ObjectLiteralToLambda","UnusedLambdaExpressionBody")
class ProjectedDiffViewerModel private constructor(
    val control: BeControl,
    private val _title: RdProperty<String?>
) : DiffEditorModel() {
    
    companion object : IMarshaller<ProjectedDiffViewerModel> {
        override val _type: KClass<ProjectedDiffViewerModel> = ProjectedDiffViewerModel::class
        
        /**
         * One shared nullable-string serializer, used both when reading the title property and
         * when the public constructor creates a fresh one.
         */
        private val __StringNullableSerializer = FrameworkMarshallers.String.nullable
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): ProjectedDiffViewerModel  {
            // The id comes first because write emits rdid before anything else. Calling withId
            // below gives the rebuilt object the identity it had on the sending side.
            val _id = RdId.read(buffer)
            // The control is written polymorphically, so the serializer registry in the context
            // decides which concrete BeControl type is built. That type must be registered on both
            // sides.
            val control = ctx.serializers.readPolymorphic(ctx, buffer, BeControl)
            val _title = RdProperty.read(ctx, buffer, __StringNullableSerializer)
            return ProjectedDiffViewerModel(control, _title).withId(_id) 
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: ProjectedDiffViewerModel)  {
            value.rdid.write(buffer)
            ctx.serializers.writePolymorphic(ctx, buffer, value.control)
            RdProperty.write(ctx, buffer, value._title)
        }
        
        
    }
    
    /**
     * Callers get the title through the IProperty interface, so they can read, set and observe it
     * without depending on the RdProperty type.
     */
    val title : IProperty<String?> get() = _title
    init {
        _title.optimizeNested = true
    }
    
    init {
        // The names given here identify each child under this model when the model is bound. The
        // control and the title must both be added before binding, or they would stay unbound.
        bindableChildren.add("control" to control)
        bindableChildren.add("title" to _title)
    }
    
    /**
     * The title starts as null and can be set later through the title property.
     */
    constructor(
        control: BeControl
    ) : this(
        control,
        RdProperty<String?>(null, __StringNullableSerializer)
    )
    
    override fun print(printer: PrettyPrinter)  {
        printer.println("ProjectedDiffViewerModel (")
        run {
            printer.indent {
                print("control = "); control.print(printer); println()
                print("title = "); _title.print(printer); println()
            }
        }
        printer.print(")")
    }
    /**
     * Both children are cloned polymorphically into a new instance, and withId is not called, so
     * the copy does not carry this model's rd id.
     */
    override fun deepClone(): ProjectedDiffViewerModel   {
        return ProjectedDiffViewerModel(
            control.deepClonePolymorphic(),
            _title.deepClonePolymorphic()
        )
    }
}
