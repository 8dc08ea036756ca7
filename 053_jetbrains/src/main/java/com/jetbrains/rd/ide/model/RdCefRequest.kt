/*
 * Holds one request record (an id, url, method, headers and an optional body) and the marshaller
 * that moves it through an rd buffer. The companion's read and write handle the fields in the same
 * order, and each header goes through RdCefHeader's own read and write. Equality and hashing
 * compare the body by its bytes, and print renders each field inside an indented block.
 */
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.AbstractBuffer
import com.jetbrains.rd.framework.IMarshaller
import com.jetbrains.rd.framework.RdId
import com.jetbrains.rd.framework.SerializationCtx
import com.jetbrains.rd.framework.readList
import com.jetbrains.rd.framework.writeList
import com.jetbrains.rd.framework.writeNullable
import com.jetbrains.rd.util.string.IPrintable
import com.jetbrains.rd.util.string.PrettyPrinter
import com.jetbrains.rd.util.string.print
import kotlin.reflect.KClass

data class RdCefRequest (
    val id: Int,
    val url: String,
    val method: String,
    val headers: List<RdCefHeader>,
    val postData: ByteArray?
) : IPrintable {
    
    /**
     * The companion object is the marshaller, so the class name itself can be passed wherever an
     * IMarshaller for this type is needed.
     */
    companion object : IMarshaller<RdCefRequest> {
        override val _type: KClass<RdCefRequest> = RdCefRequest::class
        override val id: RdId get() = RdId(-1313832768782853840)
        
        @Suppress("UNCHECKED_CAST")
        override fun read(ctx: SerializationCtx, buffer: AbstractBuffer): RdCefRequest  {
            val id = buffer.readInt()
            val url = buffer.readString()
            val method = buffer.readString()
            val headers = buffer.readList { RdCefHeader.read(ctx, buffer) }
            // A boolean flag comes before the body: false gives null and true reads the byte
            // array, matching writeNullable in write.
            val postData = if (buffer.readBoolean()) buffer.readByteArray() else null
            return RdCefRequest(id, url, method, headers, postData)
        }
        
        override fun write(ctx: SerializationCtx, buffer: AbstractBuffer, value: RdCefRequest)  {
            buffer.writeInt(value.id)
            buffer.writeString(value.url)
            buffer.writeString(value.method)
            // Headers keep their list order on the wire because each element is written in turn by
            // RdCefHeader.write.
            buffer.writeList(value.headers) { v -> RdCefHeader.write(ctx, buffer, v) }
            buffer.writeNullable(value.postData) { v -> buffer.writeByteArray(v) }
        }
        
    }
    
    /**
     * A data class would compare the ByteArray by reference, so contentEquals is used here; two
     * requests whose bodies are both null are also equal.
     */
    override fun equals(other: Any?): Boolean  {
        if (this === other) return true
        if (other == null || other.javaClass != this.javaClass) return false
        
        other as RdCefRequest
        
        if (id != other.id) return false
        if (url != other.url) return false
        if (method != other.method) return false
        if (headers != other.headers) return false
        if (!postData.contentEquals(other.postData)) return false
        
        return true
    }
    
    /**
     * Each field is folded in with multiplier 31, and a null body adds 0, which keeps hashing
     * consistent with the content-based equals.
     */
    override fun hashCode(): Int  {
        var __r = 0
        __r = __r*31 + id.hashCode()
        __r = __r*31 + url.hashCode()
        __r = __r*31 + method.hashCode()
        __r = __r*31 + headers.hashCode()
        __r = __r*31 + if (postData != null) postData.contentHashCode() else 0
        return __r
    }
    
    override fun print(printer: PrettyPrinter)  {
        printer.println("RdCefRequest (")
        printer.indent {
            print("id = "); id.print(printer); println()
            print("url = "); url.print(printer); println()
            print("method = "); method.print(printer); println()
            print("headers = "); headers.print(printer); println()
            print("postData = "); postData.print(printer); println()
        }
        printer.print(")")
    }
}
