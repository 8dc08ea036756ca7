/*
 * Holds five string constants that are rebuilt when the object is initialized, plus a helper that
 * turns a byte array into hex text. The init block has unpack unmask each packed chunk into a
 * list, then assigns each field by its list position.
 */
package com.jetbrains.codeWithMe.serialization

object Constants {

    /**
     * Key table cycled by position within a chunk: char j is XORed with mask XOR keys[j % 7].
     */
    private val keys = intArrayOf( 0x4, 0x4d, 0x64, 0x43, 0x41, 0x69, 0x4d, )

    @JvmField
    val stringZero: String

    @JvmField
    val stringOne: String

    @JvmField
    val stringTwo: String

    @JvmField
    val stringThree: String

    @JvmField
    val stringFour: String

    init {
        val decoded = ArrayList<String>(5)
        unpack("", 23, 46, decoded)
        unpack("", 15, 85, decoded)
        // getOrElse keeps initialization from throwing if unpack produced fewer than five entries.
        stringThree = decoded.getOrElse(3) { "" }
        stringOne = decoded.getOrElse(1) { "" }
        stringZero = decoded.getOrElse(0) { "" }
        stringTwo = decoded.getOrElse(2) { "" }
        stringFour = decoded.getOrElse(4) { "" }
    }

    /** Splits a packed string into length-prefixed chunks and unmasks each chunk with the key table. */
    private fun unpack(packed: String, firstLength: Int, mask: Int, out: MutableList<String>) {
        if (packed.isEmpty()) return
        var length = firstLength
        var start = -1
        while (true) {
            // Starting at -1 puts the first chunk at index 0; after that, this step skips the
            // one-char prefix whose code gives the next chunk's length.
            start++
            val chars = packed.substring(start, start + length).toCharArray()
            for (j in chars.indices) {
                chars[j] = (chars[j].code xor (mask xor keys[j % keys.size])).toChar()
            }
            out.add(String(chars).intern())
            start += length
            if (start >= packed.length) return
            length = packed[start].code
        }
    }

    /**
     * Each byte becomes two lowercase hex digits, so -1 gives "ff" and n bytes give 2n chars.
     */
    private fun ByteArray.joinBytes(): String =
        joinToString(separator = "") { "%02x".format(it) }

    @JvmStatic
    fun ByteArray.convert(): String = this.joinBytes()
}
