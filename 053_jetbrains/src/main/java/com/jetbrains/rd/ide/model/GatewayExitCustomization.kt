/*
 * Carries five strings (a key, a title, a body text and two button labels, the last of which may
 * be null) over an rd protocol connection, and renders them as readable text. The companion
 * marshaller writes the fields in declaration order and reads them back in that same order. Both
 * ends of the connection must therefore agree on the field order. The print method gives an
 * indented dump with one line per field.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

@Suppress("EXPERIMENTAL_API_USAGE","EXPERIMENTAL_UNSIGNED_LITERALS","PackageDirectoryMismatch","UnusedImport","unused","LocalVariableName","CanBeVal","PrivatePropertyName","EnumEntryName","ClassName","ObjectLiteralToLambda","UnusedLambdaExpressionBody")
data class GatewayExitCustomization (
    val key: String,
    val title: String,
    val text: String,
    val primaryActionButtonText: String,
    val secondaryActionButtonText: String?
) : IPrintable {
    
    companion object : IMarshaller<GatewayExitCustomization> {
        override val _type: KClass<GatewayExitCustomization> = GatewayExitCustomization::class
        
        /**
         * Consumes the four required strings first, then the optional one, in exactly the order
         * write emits them; reading a field out of order would hand every later field the wrong
         * bytes.
         */
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): GatewayExitCustomization  {
            val key = buffer.readString()
            val title = buffer.readString()
            val text = buffer.readString()
            val primaryActionButtonText = buffer.readString()
            // The nullable reader handles the absent case, so a label that was written as null
            // comes back as null instead of an empty string.
            val secondaryActionButtonText = buffer.readNullable { buffer.readString() }
            return GatewayExitCustomization(key, title, text, primaryActionButtonText, secondaryActionButtonText)
        }
        
        /**
         * Must stay in step with read: adding, removing or reordering a field here without the
         * same change there shifts every following value.
         */
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: GatewayExitCustomization)  {
            buffer.writeString(value.key)
            buffer.writeString(value.title)
            buffer.writeString(value.text)
            buffer.writeString(value.primaryActionButtonText)
            value.secondaryActionButtonText.writeNullable(buffer){ buffer.writeString(it) }
        }
        
        
    }
    /**
     * For example, with a null secondary label the output is the header line, five indented "name
     * = value" lines ending with "secondaryActionButtonText = null", then a closing parenthesis.
     */
    override fun print(printer: PrettyPrinter)  {
        printer.println("GatewayExitCustomization (")
        run {
            printer.indent {
                print("key = "); key.print(printer); println()
                print("title = "); title.print(printer); println()
                print("text = "); text.print(printer); println()
                print("primaryActionButtonText = "); primaryActionButtonText.print(printer); println()
                print("secondaryActionButtonText = "); secondaryActionButtonText.print(printer); println()
            }
        }
        printer.print(")")
    }
}
