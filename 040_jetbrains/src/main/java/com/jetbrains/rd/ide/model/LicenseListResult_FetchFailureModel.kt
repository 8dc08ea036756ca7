/*
 * Holds a single error message as one case of LicenseListResultModel, and its companion object
 * acts as the marshaller. Write puts just the errorMessage string into the buffer, and read takes
 * one string back out to build a new instance, so the two methods must keep the same single-field
 * layout. Equality, hash code and the pretty-printed form all depend on errorMessage alone.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

class LicenseListResult_FetchFailureModel (
    val errorMessage: String
) : LicenseListResultModel()
 {
    //companion
    
    companion object : IMarshaller<LicenseListResult_FetchFailureModel> {
        override val _type: KClass<LicenseListResult_FetchFailureModel> = LicenseListResult_FetchFailureModel::class
        
        /**
         * A new RdId is built from the same constant on each access, and reader and writer must
         * agree on it for this type to be matched.
         */
        override val id: RdId get() = RdId(1123223575197550179L)
        
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): LicenseListResult_FetchFailureModel  {
            val errorMessage = buffer.readString()
            return LicenseListResult_FetchFailureModel(errorMessage)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: LicenseListResult_FetchFailureModel)  {
            buffer.writeString(value.errorMessage)
        }
        
        
    }
    //equals trait
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        // This compares the exact runtime class, so only another
        // LicenseListResult_FetchFailureModel can be equal.
        if (other == null || other::class != this::class) return false
        
        other as LicenseListResult_FetchFailureModel
        
        if (errorMessage != other.errorMessage) return false
        
        return true
    }
    //hash code trait
    override fun hashCode(): Int  {
        var __r = 0
        // With errorMessage "x" the hash is 0*31 + 120 = 120, which is the string's own hash code.
        __r = __r*31 + errorMessage.hashCode()
        return __r
    }
    //pretty print
    override fun print(printer: PrettyPrinter)  {
        printer.println("LicenseListResult_FetchFailureModel (")
        printer.indent {
            print("errorMessage = "); errorMessage.print(printer); println()
        }
        printer.print(")")
    }
    
    override fun toString() = PrettyPrinter().singleLine().also { print(it) }.toString()
}
