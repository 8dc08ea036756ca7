/*
 * Holds two URIs and a header map as a serializable value, and hand-written accessors, componentN,
 * copy, equals and hashCode give it value semantics over exactly those three fields. toString
 * builds its text by joining the fields with labels returned by the companion's decodeString. That
 * method reads a slot of the table that unpackStrings fills once when the companion initializes,
 * XORs the slot's characters with keys derived from its arguments and KEYS, and caches the result
 * per slot in decryptedStrings.
 */
package com.jetbrains.codeWithMe.session

import com.jetbrains.codeWithMe.lobby.UriAsStringSerializer as UriSerializer

import java.net.URI
import kotlinx.serialization.Serializable

/**
 * Serialization covers the three constructor properties, with both URIs going through
 * UriSerializer and the header map through the default map serializer.
 */
@Serializable
class Endpoints(
    @Serializable(with = UriSerializer::class)
    private val firstUri: URI,
    @Serializable(with = UriSerializer::class)
    private val secondUri: URI,
    private val headers: Map<String, String>,
) {
    fun getFirstUri(): URI {
    return this.firstUri;
}

    fun getSecondUri(): URI {
    return this.secondUri;
}

    /**
     * The map reference given to the constructor is returned as is, so changes made through the
     * caller's map show up here.
     */
    fun getHeaders(): Map<String, String> {
    return this.headers;
}

    /**
     * The component functions follow constructor order, so destructuring as (first, second,
     * headers) lines up with the fields.
     */
    fun component1(): URI {
    return this.firstUri;
}

    fun component2(): URI {
    return this.secondUri;
}

    fun component3(): Map<String, String> {
    return this.headers;
}

    /**
     * Each parameter defaults to the current value, so copy(headers = m) keeps both URIs and
     * replaces only the map.
     */
    fun copy(
        firstUri: URI = this.firstUri,
        secondUri: URI = this.secondUri,
        headers: Map<String, String> = this.headers
    ): Endpoints {
    return Endpoints(firstUri, secondUri, headers);
}

    override fun toString(): String {
    // Each decodeString call picks its slot and keys from the arithmetic in its arguments, and
    // each label comes before the field it precedes.
    return decodeString(2044954140 - 8316, 2044954140 - 31319, 4833883134417L.toInt()) + this.firstUri + decodeString(2044954140 - 8315, -2044954140 - -29071, 4833883134417L.toInt()) + this.secondUri + decodeString(2044954140 - 8302, 2044954140 - 18584, 4833883134417L.toInt()) + this.headers + "";
}

    /**
     * Uses the usual 31-multiplier fold over the same fields that equals compares; for field
     * hashes 1, 2 and 3 the result is (1*31+2)*31+3 = 1026.
     */
    override fun hashCode(): Int {
    var result = this.firstUri.hashCode();
    result = result * 31 + this.secondUri.hashCode();
    result = result * 31 + this.headers.hashCode();
    return result;
}

    override fun equals(other: Any?): Boolean {
    if (this === other) return true;
    if (!(other is Endpoints)) return false;
    return this.firstUri == other.firstUri && this.secondUri == other.secondUri && this.headers == other.headers;
}

    companion object {
        private val encryptedStrings: Array<String?> = unpackStrings();

        private val decryptedStrings: Array<String?> = arrayOfNulls(12);

        /**
         * The low byte of an entry's first character indexes this table, giving an offset that is
         * subtracted from both starting keys.
         */
        private val KEYS = intArrayOf(94, 115, 66, 125, 26, 168, 48, 25, 231, 111, 68, 138, 14, 101, 178, 67, 116, 95, 164, 41, 91, 253, 122, 49, 22, 182, 198, 220, 107, 243, 192, 131, 120, 82, 148, 154, 13, 213, 80, 5, 171, 112, 0, 42, 150, 7, 132, 47, 161, 230, 90, 106, 242, 183, 99, 87, 216, 8, 224, 244, 29, 234, 190, 238, 54, 57, 158, 144, 124, 84, 44, 207, 27, 100, 163, 79, 204, 45, 12, 232, 174, 173, 81, 56, 201, 246, 136, 179, 162, 143, 240, 35, 176, 119, 147, 254, 241, 222, 113, 191, 97, 193, 123, 20, 105, 65, 151, 149, 185, 114, 218, 33, 170, 146, 102, 245, 141, 76, 252, 59, 64, 77, 227, 156, 75, 188, 225, 145, 63, 85, 200, 88, 36, 236, 62, 157, 229, 255, 211, 53, 172, 247, 221, 11, 58, 104, 167, 28, 78, 248, 153, 128, 52, 71, 219, 19, 108, 121, 126, 184, 69, 117, 51, 24, 209, 130, 109, 1, 152, 139, 127, 134, 2, 86, 83, 60, 186, 55, 203, 175, 93, 6, 226, 237, 46, 103, 21, 177, 118, 137, 187, 235, 205, 30, 129, 181, 228, 40, 180, 72, 135, 196, 251, 92, 43, 159, 31, 206, 32, 217, 73, 61, 249, 140, 98, 17, 18, 23, 199, 133, 189, 223, 74, 70, 233, 89, 169, 250, 34, 3, 197, 10, 215, 239, 4, 142, 155, 38, 194, 15, 110, 210, 214, 160, 37, 202, 16, 165, 9, 166, 96, 208, 50, 212, 39, 195);

        // Each packed literal holds length-prefixed chunks; the first chunk's length is given separately.
        private fun unpackStrings(): Array<String?> {
            val strings = arrayOfNulls<String>(12);
            var count = 0;
            val literals = arrayOf("", "");
            // Only the first chunk's length comes from here; each later length is the character
            // right after the previous chunk.
            val firstLengths = intArrayOf(22, 6);
            val baseKeys = intArrayOf(88, 8);
            for (part in literals.indices) {
                val packed = literals[part];
                if (packed.isEmpty()) continue;
                val length = packed.length;
                var chunkLength = firstLengths[part];
                // Because index starts at -1 and is bumped before each read, the first chunk spans
                // 0..21 for length 22, and later bumps skip the length character.
                var index = -1;
                while (true) {
                    index++;
                    val chars = packed.substring(index, index + chunkLength).toCharArray();
                    var position = 0;
                    do {
                        // The mask cycles every 7 positions and is combined with the literal's
                        // base key; for part 0 at position 8 the XOR value is 88 xor 11 = 83.
                        val mask = when (position % 7) {
                            0 -> 15
                            1 -> 11
                            2 -> 97
                            3 -> 73
                            4 -> 53
                            5 -> 36
                            else -> 110
                        };
                        chars[position] = (chars[position].code xor (baseKeys[part] xor mask)).toChar();
                        position++;
                    } while (position < chars.size);
                    strings[count++] = String(chars).intern();
                    index += chunkLength;
                    if (index >= length) break;
                    chunkLength = packed[index].code;
                }
            }
            return strings;
        }

        // Decodes the table entry selected by the arguments and caches the result.
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // Returns before any lookup when no entry was unpacked, so nothing is cached in that
            // case.
            if (encryptedStrings.all { it == null }) return "";
            val mixed = index xor key xor 0x7c77;
            // The slot is the low 16 bits of the mix and must fall within the 12 entries.
            val slot = mixed and '\uffff'.code;
            val cached = decryptedStrings.get(slot);
            if (cached != null) return cached;
            val chars = encryptedStrings.get(slot)!!.toCharArray();
            val offset = KEYS.get(chars.get(0).code and 255);
            // Even positions start from the low byte of seed xor key, odd ones from the next byte,
            // each less the offset and wrapped into 0..255; low byte 10 with offset 30 gives 236.
            var lowBits = seed xor key and 255;
            var evenKey = lowBits - offset;
            if (evenKey < 0) evenKey += 256;
            var highBits = ((seed xor key) and '\uffff'.code) ushr 8;
            var oddKey = highBits - offset;
            if (oddKey < 0) oddKey += 256;
            var position = 0;
            val length = chars.size;
            while (position < length) {
                if (position % 2 == 0) {
                    val ch = chars.get(position).code xor evenKey;
                    chars[position] = ch.toChar();
                    // The key is rotated right by 3 within a byte and mixed with the decoded
                    // character, so each position depends on the ones before it and decoding must
                    // run in order.
                    evenKey = ((evenKey ushr 3) or (evenKey shl 5)) xor ch and 255;
                } else {
                    val ch2 = chars.get(position).code xor oddKey;
                    chars[position] = ch2.toChar();
                    oddKey = ((oddKey ushr 3) or (oddKey shl 5)) xor ch2 and 255;
                }
                ++position;
            }
            val intern = String(chars).intern()!!;
            // Later calls for the same slot return this cached instance without decoding again.
            decryptedStrings[slot] = intern;
            return intern;
        }
    }
}
