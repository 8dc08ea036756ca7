// Stand-in for the protocol framework's serialization buffers (the host framework is not served by any
// registry). A buffer is written at its position and read back from it after rewind(): numbers big-endian,
// strings and byte arrays as their length followed by the content, enums as their ordinal, a nullable
// value as a presence flag followed by the value.
package com.jetbrains.rd.framework

abstract class AbstractBuffer {
    abstract var position: Int

    abstract fun writeByte(value: Byte)
    abstract fun readByte(): Byte

    fun writeBoolean(value: Boolean) = writeByte(if (value) 1 else 0)
    fun readBoolean(): Boolean = readByte().toInt() != 0

    /**
     * Each int goes out high byte first, so 0x01020304 writes 01 02 03 04, unlike the framework's
     * UnsafeBuffer, which writes numbers in the machine's byte order.
     */
    fun writeInt(value: Int) {
        for (shift in 24 downTo 0 step 8) writeByte((value ushr shift).toByte())
    }

    fun readInt(): Int {
        var result = 0
        repeat(4) { result = (result shl 8) or (readByte().toInt() and 0xFF) }
        return result
    }

    fun writeLong(value: Long) {
        writeInt((value ushr 32).toInt())
        writeInt(value.toInt())
    }

    fun readLong(): Long = (readInt().toLong() shl 32) or (readInt().toLong() and 0xFFFFFFFFL)

    fun writeFloat(value: Float) = writeInt(value.toRawBits())
    fun readFloat(): Float = Float.fromBits(readInt())

    fun writeByteArray(value: ByteArray) {
        writeInt(value.size)
        value.forEach { writeByte(it) }
    }

    fun readByteArray(): ByteArray = ByteArray(readInt()) { readByte() }

    fun writeString(value: String) = writeByteArray(value.toByteArray(Charsets.UTF_8))
    fun readString(): String = String(readByteArray(), Charsets.UTF_8)
}

/** Growable in-memory buffer. */
class UnsafeBuffer(initialSize: Int = 64) : AbstractBuffer() {
    private var data = ByteArray(maxOf(initialSize, 1))
    private var size = 0

    override var position: Int = 0

    override fun writeByte(value: Byte) {
        if (position >= data.size) data = data.copyOf(maxOf(data.size * 2, position + 1))
        data[position++] = value
        if (position > size) size = position
    }

    override fun readByte(): Byte {
        if (position >= size) throw IndexOutOfBoundsException("read past the end of the buffer ($size bytes)")
        return data[position++]
    }

    fun rewind() {
        position = 0
    }

    fun getArray(): ByteArray = data.copyOf(size)
}

fun AbstractBuffer.writeBool(value: Boolean) = writeBoolean(value)
fun AbstractBuffer.readBool(): Boolean = readBoolean()

fun <T : Enum<T>> AbstractBuffer.writeEnum(value: T) = writeInt(value.ordinal)

inline fun <reified T : Enum<T>> AbstractBuffer.readEnum(): T {
    val ordinal = readInt()
    val values = enumValues<T>()
    if (ordinal !in values.indices) throw IllegalStateException("${T::class.simpleName}: no constant with ordinal $ordinal")
    return values[ordinal]
}

inline fun <T : Any> AbstractBuffer.readNullable(read: () -> T): T? = if (readBoolean()) read() else null

inline fun <T : Any> AbstractBuffer.writeNullable(value: T?, write: (T) -> Unit) {
    writeBoolean(value != null)
    if (value != null) write(value)
}

inline fun <T : Any> T?.writeNullable(buffer: AbstractBuffer, write: (T) -> Unit) = buffer.writeNullable(this, write)

inline fun <T> AbstractBuffer.readList(readElement: () -> T): List<T> = List(readInt()) { readElement() }

inline fun <T> AbstractBuffer.writeList(list: List<T>, writeElement: (T) -> Unit) {
    writeInt(list.size)
    list.forEach(writeElement)
}
