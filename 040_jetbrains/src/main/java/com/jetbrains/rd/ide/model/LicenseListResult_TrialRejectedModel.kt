/*
 * Holds a reason, an optional url and a message as one case of LicenseListResultModel, and its
 * companion object acts as the marshaller. Write emits reason, then url, then message, and read
 * takes them back in that same order before calling the constructor. Any change to the field order
 * on one side must be mirrored on the other. Equality and hash code cover all three fields, and
 * print lists each field on its own indented line.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readEnum
import com.jetbrains.rd.framework.readNullable
import com.jetbrains.rd.framework.writeEnum
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class LicenseListResult_TrialRejectedModel (
    val reason: LicenseListResult_TrialRejected_ReasonModel,
    val url: String?,
    val message: String
) : LicenseListResultModel()
 {
    //companion
    
    companion object : IMarshaller<LicenseListResult_TrialRejectedModel> {
        override val _type: KClass<LicenseListResult_TrialRejectedModel> = LicenseListResult_TrialRejectedModel::class
        
        override val id: RdId get() = RdId(-2305201259024609205L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): LicenseListResult_TrialRejectedModel  {
            val reason = buffer.readEnum<LicenseListResult_TrialRejected_ReasonModel>()
            // The nullable read mirrors writeNullable in write, so a url written as null comes
            // back as null rather than as a string.
            val url = buffer.readNullable { buffer.readString() }
            val message = buffer.readString()
            return LicenseListResult_TrialRejectedModel(reason, url, message)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LicenseListResult_TrialRejectedModel)  {
            buffer.writeEnum(value.reason)
            buffer.writeNullable(value.url) { buffer.writeString(it) }
            buffer.writeString(value.message)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // This requires an exact class match, so only another LicenseListResult_TrialRejectedModel
        // can compare equal.
        if (other == null || other::class != this::class) return false
        
        other as LicenseListResult_TrialRejectedModel
        
        if (reason != other.reason) return false
        if (url != other.url) return false
        if (message != other.message) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + reason.hashCode()
        // A null url adds 0. For example, with reason hash 5, a null url and message hash 7, the
        // result is (5*31+0)*31+7 = 4812.
        __r = __r*31 + (url?.hashCode() ?: 0)
        __r = __r*31 + message.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("LicenseListResult_TrialRejectedModel (")
        printer.indent {
            print("reason = "); reason.print(printer); println()
            print("url = "); url.print(printer); println()
            print("message = "); message.print(printer); println()
        }
        printer.print(")")
    }
    
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
