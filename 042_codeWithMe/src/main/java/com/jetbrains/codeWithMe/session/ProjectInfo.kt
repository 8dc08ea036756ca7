/*
 * ProjectInfo is a serializable data class holding an optional title, item list and description,
 * with a custom toString that interleaves encoded labels with the three values. Its companion
 * builds a table of encoded strings once, when the class is initialised, by calling unpackStrings.
 * decryptString then turns a table slot into plain text and caches the result in decodedStrings.
 * Each toString call therefore decodes each label at most once per slot over the process lifetime.
 */
package com.jetbrains.codeWithMe.session

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization treats all three as optional when
 * decoding.
 */
@Serializable
data class ProjectInfo(val title: String? = null,
                        val items: List<String>? = null,
                        val description: String? = null
) {
    /**
     * Replaces the generated data-class toString; null fields are appended as the text "null".
     */
    override fun toString(): String {
        return buildString {
            // The three label calls share the third argument. The first argument picks the table
            // slot and the second supplies the key bytes.
            append(decryptString(1937941259, 1937960414, -1937933331))
            append(title)
            append(decryptString(1937941258, -1937934086, -1937933331))
            append(items)
            append(decryptString(1937941257, 1937943393, -1937933331))
            append(description)
            append("")
        }
    }

    companion object {
        /**
         * Returns its argument unchanged.
         */
        private fun passThrough(e: RuntimeException): RuntimeException {
            return e
        }

        // Decodes one entry of the scrambled string table and caches the result.
        @org.jetbrains.annotations.NotNull
        private fun decryptString(value: Int, encoded: Int, key: Int): String {
            // An empty table means unpackStrings produced no chunks, and every lookup then yields
            // an empty string.
            if (encodedStrings.isEmpty()) return ""
            val encodedData = (value xor key xor 0xd8e6) and 0xffff
            var decodedString = decodedStrings[encodedData]
            if (decodedString == null) {
                val encodedChars: CharArray = encodedStrings[encodedData]!!.toCharArray()
                // keyOffsets has 256 entries, so masking the first character to a byte always
                // gives a valid index.
                val offset = keyOffsets[encodedChars[0].code and 0xff]
                val mixed = encoded xor key
                // k1 comes from the low byte of the mixed key and k2 from the next byte.
                // Subtracting the offset can go negative, so it wraps back into 0..255: 50 minus
                // 200 gives -150, which becomes 106.
                var k1 = (mixed and 0xff) - offset
                if (k1 < 0) {
                    k1 += 256
                }
                var k2 = ((mixed and 0xffff) ushr 8) - offset
                if (k2 < 0) {
                    k2 += 256
                }
                // Even positions use k1 and odd positions use k2. After each character, its key
                // rotates right by 3 within eight bits and is XORed with the decoded character, so
                // each output depends on earlier characters of the same parity.
                for (i in encodedChars.indices) {
                    if (i % 2 == 0) {
                        encodedChars[i] = (encodedChars[i].code xor k1).toChar()
                        k1 = ((k1 ushr 3 or (k1 shl 5)) xor encodedChars[i].code) and 0xff
                    } else {
                        encodedChars[i] = (encodedChars[i].code xor k2).toChar()
                        k2 = ((k2 ushr 3 or (k2 shl 5)) xor encodedChars[i].code) and 0xff
                    }
                }
                // The result is cached, so later lookups of this slot skip the decoding loop.
                decodedString = String(encodedChars).intern()
                decodedStrings[encodedData] = decodedString
            }
            return decodedString
        }

        // Splits the packed blobs into length-prefixed chunks and unscrambles each one.
        private fun unpackStrings(): Array<String?> {
            // Six slots, matching the size of decodedStrings.
            val strings = arrayOfNulls<String>(6)
            var count = 0
            var blob = ""
            var length = blob.length
            // The first chunk's length is fixed. Each later length is read from the character just
            // before that chunk, which the pos++ step then skips.
            var chunkLength = '.'.code
            var pos = -1
            var mask = 115
            var lastBlob = false
            while (length > 0) {
                pos++
                val chars = blob.substring(pos, pos + chunkLength).toCharArray()
                for (i in chars.indices) {
                    // Each character is XORed with the blob mask combined with one of seven masks,
                    // cycling by position.
                    chars[i] = (chars[i].code xor (mask xor chunkMasks[i % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                pos += chunkLength
                if (pos < length) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (lastBlob) {
                    return strings
                }
                // After the first blob is used up, decoding moves to the second blob, with a fixed
                // first chunk length of 6 and mask 64.
                blob = ""
                length = blob.length
                chunkLength = 6
                pos = -1
                mask = 64
                lastBlob = true
            }
            return arrayOfNulls(0)
        }

        private val chunkMasks: IntArray = intArrayOf(63, 50, 73, 20, 80, 25, 42)

        private val keyOffsets: IntArray = intArrayOf(
            62, 66, 18, 136, 83, 126, 35, 173, 135, 237,
            217, 144, 114, 105, 101, 199, 127, 42, 11, 58,
            93, 163, 141, 87, 253, 92, 28, 215, 20, 249,
            181, 155, 186, 3, 175, 76, 204, 120, 246, 244,
            212, 119, 243, 74, 132, 121, 68, 48, 109, 53,
            8, 122, 241, 41, 160, 220, 67, 10, 222, 98,
            55, 112, 30, 95, 51, 225, 106, 63, 59, 111,
            162, 88, 138, 26, 231, 255, 79, 149, 14, 1,
            15, 238, 183, 213, 85, 71, 235, 116, 182, 169,
            208, 137, 104, 219, 36, 21, 27, 254, 97, 206,
            140, 133, 211, 81, 150, 240, 146, 190, 43, 130,
            73, 161, 179, 153, 102, 65, 32, 216, 139, 4,
            145, 194, 29, 128, 123, 60, 201, 156, 250, 154,
            184, 192, 172, 94, 89, 40, 54, 168, 46, 6,
            177, 113, 50, 205, 226, 16, 91, 151, 45, 9,
            245, 195, 57, 84, 210, 134, 7, 170, 47, 239,
            33, 218, 25, 228, 82, 80, 143, 78, 117, 103,
            23, 52, 159, 38, 77, 96, 202, 193, 209, 124,
            224, 167, 44, 147, 125, 5, 0, 157, 203, 180,
            99, 61, 56, 90, 223, 17, 185, 70, 198, 118,
            37, 171, 236, 110, 2, 148, 207, 191, 227, 142,
            188, 22, 196, 187, 152, 165, 230, 197, 174, 233,
            158, 229, 214, 12, 251, 13, 107, 19, 100, 248,
            242, 108, 34, 129, 86, 164, 75, 24, 247, 232,
            176, 64, 31, 234, 252, 131, 72, 115, 69, 39,
            49, 200, 189, 221, 178, 166
        )

        /**
         * This is declared after chunkMasks and keyOffsets because companion properties initialise
         * in order, and unpackStrings reads chunkMasks.
         */
        private val encodedStrings: Array<String?> = unpackStrings()

        private val decodedStrings: Array<String?> = arrayOfNulls<String>(6)
    }
}
