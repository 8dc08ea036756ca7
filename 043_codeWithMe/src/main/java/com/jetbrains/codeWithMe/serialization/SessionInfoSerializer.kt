/*
 * Serializes and deserializes SessionInfo as a structure of sixteen indexed elements for
 * kotlinx.serialization. The descriptor's serial name and element names are not written as
 * literals. They come from decode, which unmasks entries of a string table built by unpackTable
 * and caches each result. Because serialDescriptor's initializer calls decode, unpackKeys, shifts,
 * table and cache must stay declared above it, since Kotlin runs object property initializers in
 * declaration order. Reading fills sixteen locals plus a presence bitmask and hands them to the
 * SessionInfo constructor, while writing delegates the field output to SessionInfo's own
 * write$Self.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package com.jetbrains.codeWithMe.serialization

import com.jetbrains.codeWithMe.session.Capability

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

object SessionInfoSerializer: GeneratedSerializer<SessionInfo> {
    // Per-position masks applied while unpacking the string table.
    private val unpackKeys = intArrayOf(95, 69, 28, 110, 79, 110, 99)

    // Maps the low byte of an entry's first character to the offset subtracted from its key.
    private val shifts = intArrayOf(
        15, 146, 28, 174, 209, 107, 11, 253, 59, 103,
        43, 205, 142, 219, 154, 124, 13, 76, 97, 69,
        58, 20, 204, 57, 141, 33, 99, 47, 217, 92,
        12, 238, 210, 70, 68, 75, 7, 248, 132, 86,
        254, 134, 237, 126, 203, 102, 194, 8, 241, 36,
        173, 171, 220, 167, 156, 202, 73, 55, 170, 155,
        246, 182, 184, 249, 1, 200, 169, 199, 180, 197,
        236, 25, 48, 223, 17, 191, 229, 243, 216, 136,
        10, 66, 98, 9, 188, 101, 27, 144, 113, 30,
        3, 50, 208, 228, 252, 218, 225, 115, 198, 227,
        162, 214, 54, 165, 78, 160, 250, 96, 63, 18,
        106, 233, 21, 183, 201, 38, 6, 82, 71, 49,
        242, 41, 211, 83, 4, 108, 77, 230, 251, 39,
        34, 32, 51, 52, 112, 88, 118, 244, 23, 129,
        100, 122, 2, 152, 187, 85, 150, 239, 79, 117,
        104, 145, 61, 186, 62, 123, 40, 166, 133, 56,
        45, 16, 206, 84, 5, 149, 128, 81, 125, 53,
        64, 175, 196, 72, 87, 60, 26, 116, 158, 148,
        137, 140, 151, 89, 111, 240, 31, 164, 168, 135,
        44, 226, 80, 189, 215, 95, 37, 172, 190, 65,
        67, 177, 74, 193, 192, 153, 255, 24, 161, 212,
        157, 127, 114, 143, 110, 46, 93, 109, 14, 245,
        139, 247, 195, 0, 235, 231, 94, 224, 22, 234,
        29, 42, 131, 185, 176, 35, 105, 130, 90, 221,
        222, 181, 119, 178, 232, 120, 91, 19, 147, 179,
        138, 159, 121, 163, 207, 213
    )

    /**
     * Built once when the object initializes and only read afterwards; it holds the result of the
     * first unpacking stage, and decode applies a second, key-dependent layer and stores that
     * outcome in cache instead.
     */
    private val table: Array<String?> = unpackTable()
    /**
     * One cached string per table slot, the same length of 20 as the table; a filled slot is
     * returned as-is on later calls whatever key is passed, so the first key used for a slot
     * decides its text.
     */
    private val cache = arrayOfNulls<String>(20)

    private val serialDescriptor: SerialDescriptor = run {
        // Long.toInt keeps only the low 32 bits; the same seed goes to every decode call below,
        // and decode mixes it into both the slot and the character keys.
        val seed = 110305585767069L.toInt()
        // The index arguments rely on Int.toChar wrapping to 16 bits: (-1).toChar().code is 65535,
        // so each sum is a plain Int that decode then reduces to a slot. The constructor's count
        // of 16 must match the addElement calls, childSerializers and the indices handled in
        // deserialize.
        PluginGeneratedSerialDescriptor(decode(2059240770 + (-17105).toChar().code, 2059240770 + (-14813).toChar().code, seed), this, 16).apply {
            // The Boolean marks the element as optional; here elements 2, 3, 8, 10, 11, 13, 14 and
            // 15 are optional and the rest required, which differs from nullability of the child
            // serializers, since 6 and 7 are nullable yet required.
            addElement(decode(2059240770 + (-17100).toChar().code, -2059240770 + -(-5937).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17099).toChar().code, -2059240770 + -(-18964).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17102).toChar().code, 2059240770 + (-29199).toChar().code, seed), true)
            addElement(decode(2059240770 + (-17101).toChar().code, 2059240770 + (-19858).toChar().code, seed), true)
            addElement(decode(2059240770 + (-17096).toChar().code, -2059240770 + -(-17366).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17095).toChar().code, 2059240770 + (-25934).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17098).toChar().code, -2059240770 + -(-32558).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17097).toChar().code, 2059240770 + (-19400).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17092).toChar().code, -2059240770 + -(-31692).toChar().code, seed), true)
            addElement(decode(2059240770 + (-17091).toChar().code, -2059240770 + -(-14295).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17094).toChar().code, -2059240770 + -(-9152).toChar().code, seed), true)
            addElement(decode(2059240770 + (-17093).toChar().code, -2059240770 + -(-13229).toChar().code, seed), true)
            addElement(decode(2059240770 + (-17120).toChar().code, -2059240770 + -(-7714).toChar().code, seed), false)
            addElement(decode(2059240770 + (-17119).toChar().code, 2059240770 + (-5108).toChar().code, seed), true)
            addElement(decode(2059240770 + (-17122).toChar().code, -2059240770 + -(-8758).toChar().code, seed), true)
            addElement(decode(2059240770 + (-17121).toChar().code, -2059240770 + -(-21133).toChar().code, seed), true)
        }
    }

    /**
     * Returns the single instance built at initialization, so every caller sees the same element
     * names and optional flags.
     */
    override val descriptor: SerialDescriptor
        get() {
            return this.serialDescriptor
        }

    /**
     * Position i here is the serializer for element i of the descriptor; deserialize uses the same
     * serializer for each index, so reordering or inserting an entry must be mirrored there and in
     * the addElement calls.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        StringSerializer,
        AddressSerializer.nullable,
        AddressSerializer.nullable,
        StringSerializer,
        StringSerializer,
        StringSerializer.nullable,
        StringSerializer.nullable,
        ProjectInfoSerializer.nullable,
        ArrayListSerializer(AddressSerializer),
        AddressSerializer.nullable,
        ClientOptionsSerializer.nullable,
        LinkedHashSetSerializer(Capability.serializer()),
        StringSerializer.nullable,
        StringSerializer.nullable,
        AddressSerializer.nullable
    )

    /**
     * Reads elements into locals that start as null and sets bit i of presence when element i is
     * read, so element 9 sets 0x200, which is 1 shl 9. The mask goes to the SessionInfo
     * constructor as its first argument together with all sixteen values, read or not.
     */
    override fun deserialize(decoder: Decoder): SessionInfo {
        val descriptor = this.descriptor
        var readNext = true
        var presence = 0
        var element0: String? = null
        var element1: String? = null
        var element2: Address? = null
        var element3: Address? = null
        var element4: String? = null
        var element5: String? = null
        var element6: String? = null
        var element7: String? = null
        var element8: ProjectInfo? = null
        var element9: List<Address>? = null
        var element10: Address? = null
        var element11: ClientOptions? = null
        var element12: Set<Capability>? = null
        var element13: String? = null
        var element14: String? = null
        var element15: Address? = null
        // Every element read below must happen between this call and endStructure on the same
        // composite decoder.
        val compositeDecoder = decoder.beginStructure(descriptor)
        // A format that answers true here promises all elements in descriptor order, so this
        // branch reads indices 0 through 15 once each without asking for indices, and presence
        // ends at 0xFFFF.
        if (compositeDecoder.decodeSequentially()) {
            element0 = compositeDecoder.decodeStringElement(descriptor, 0)
            presence = presence or 0x1
            element1 = compositeDecoder.decodeStringElement(descriptor, 1)
            presence = presence or 0x2
            // The current local, still null at this point, is passed as the previous value that
            // the library lets a decoder combine with the new one.
            element2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, AddressSerializer, element2)
            presence = presence or 0x4
            element3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, AddressSerializer, element3)
            presence = presence or 0x8
            element4 = compositeDecoder.decodeStringElement(descriptor, 4)
            presence = presence or 0x10
            element5 = compositeDecoder.decodeStringElement(descriptor, 5)
            presence = presence or 0x20
            element6 = compositeDecoder.decodeNullableSerializableElement(descriptor, 6, StringSerializer, element6)
            presence = presence or 0x40
            element7 = compositeDecoder.decodeNullableSerializableElement(descriptor, 7, StringSerializer, element7)
            presence = presence or 0x80
            element8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ProjectInfoSerializer, element8)
            presence = presence or 0x100
            element9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer(AddressSerializer), element9)
            presence = presence or 0x200
            element10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, AddressSerializer, element10)
            presence = presence or 0x400
            element11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, ClientOptionsSerializer, element11)
            presence = presence or 0x800
            element12 = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Capability.serializer()), element12)
            presence = presence or 0x1000
            element13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, element13)
            presence = presence or 0x2000
            element14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, element14)
            presence = presence or 0x4000
            element15 = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, AddressSerializer, element15)
            presence = presence or 0x8000
        } else {
            // Otherwise the format names each element as it arrives, in any order and possibly
            // leaving some out; the loop ends only when decodeElementIndex returns DECODE_DONE,
            // and an index outside 0 to 15 throws UnknownFieldException.
            while (readNext) {
                // An element that arrives twice replaces the earlier local; the
                // serializable-element calls first receive the earlier value as their previous
                // value, and the presence bit is simply set again.
                when (val compositeIndex = compositeDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> readNext = false
                    0 -> {
                        element0 = compositeDecoder.decodeStringElement(descriptor, 0)
                        presence = presence or 0x1
                    }
                    1 -> {
                        element1 = compositeDecoder.decodeStringElement(descriptor, 1)
                        presence = presence or 0x2
                    }
                    2 -> {
                        element2 = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, AddressSerializer, element2)
                        presence = presence or 0x4
                    }
                    3 -> {
                        element3 = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, AddressSerializer, element3)
                        presence = presence or 0x8
                    }
                    4 -> {
                        element4 = compositeDecoder.decodeStringElement(descriptor, 4)
                        presence = presence or 0x10
                    }
                    5 -> {
                        element5 = compositeDecoder.decodeStringElement(descriptor, 5)
                        presence = presence or 0x20
                    }
                    6 -> {
                        element6 = compositeDecoder.decodeNullableSerializableElement(descriptor, 6, StringSerializer, element6)
                        presence = presence or 0x40
                    }
                    7 -> {
                        element7 = compositeDecoder.decodeNullableSerializableElement(descriptor, 7, StringSerializer, element7)
                        presence = presence or 0x80
                    }
                    8 -> {
                        element8 = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ProjectInfoSerializer, element8)
                        presence = presence or 0x100
                    }
                    9 -> {
                        element9 = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer(AddressSerializer), element9)
                        presence = presence or 0x200
                    }
                    10 -> {
                        element10 = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, AddressSerializer, element10)
                        presence = presence or 0x400
                    }
                    11 -> {
                        element11 = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, ClientOptionsSerializer, element11)
                        presence = presence or 0x800
                    }
                    12 -> {
                        // A fresh LinkedHashSetSerializer is built on each arrival; the resulting
                        // set keeps capabilities in the order decoded and holds each only once.
                        element12 = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Capability.serializer()), element12)
                        presence = presence or 0x1000
                    }
                    13 -> {
                        element13 = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, element13)
                        presence = presence or 0x2000
                    }
                    14 -> {
                        element14 = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, element14)
                        presence = presence or 0x4000
                    }
                    15 -> {
                        element15 = compositeDecoder.decodeNullableSerializableElement(descriptor, 15, AddressSerializer, element15)
                        presence = presence or 0x8000
                    }
                    else -> throw UnknownFieldException(compositeIndex)
                }
            }
        }
        // Closing the structure lets the decoder finish reading it before the constructor runs.
        compositeDecoder.endStructure(descriptor)
        // Values never read stay null here; the presence mask is what lets the constructor tell a
        // missing element from one decoded as null.
        return SessionInfo(presence, element0, element1, element2, element3, element4, element5, element6, element7,
            element8, element9, element10, element11, element12, element13, element14, element15, null)
    }

    /**
     * Opens a structure with the same descriptor, lets SessionInfo.write$Self emit the fields into
     * it, then closes it; that same descriptor is passed to write$Self so element indices line up
     * with the ones deserialize expects.
     */
    override fun serialize(encoder: Encoder, value: SessionInfo) {
        val descriptor = this.descriptor
        val endStructure = encoder.beginStructure(descriptor)
        SessionInfo.`write$Self`(value, endStructure, descriptor)
        endStructure.endStructure(descriptor)
    }

    // Splits the packed literals into length-prefixed pieces and unmasks each one.
    private fun unpackTable(): Array<String?> {
        // Walks a packed string in which every piece after the first is preceded by one character
        // whose code is that piece's length, while the first piece's length is the starting
        // pieceLength. position starts at -1 and is incremented before each read, which steps over
        // the length character: with a length character at position 7 whose code is 5, the next
        // piece is read from positions 8 to 12. After the first packed string runs out, a second
        // is processed with its own mask and first-piece length, and the loop stops when that one
        // is exhausted. Pieces from both go into one array of 20 slots.
        val result = arrayOfNulls<String>(20)
        var count = 0
        var packed = ""
        var mask = 30
        var pieceLength = 7
        var position = -1
        var secondPart = false
        while (true) {
            position++
            val piece = packed.substring(position, position + pieceLength).toCharArray()
            for (j in piece.indices) {
                // j restarts at zero for each piece, so the seven unpackKeys values repeat every
                // seven characters within a piece, each combined with the current part's mask; at
                // j = 9 the key used is unpackKeys[2].
                piece[j] = (piece[j].code xor (mask xor unpackKeys[j % 7])).toChar()
            }
            // Interning returns the canonical String instance for equal contents; count is the
            // slot number decode later reads.
            result[count++] = String(piece).intern()
            position += pieceLength
            if (position < packed.length) {
                pieceLength = packed[position].code
                continue
            }
            if (secondPart) {
                break
            }
            secondPart = true
            packed = ""
            pieceLength = 23
            position = -1
            mask = 109
        }
        return result
    }

    // Decodes a table entry once and caches the result.
    private fun decode(index: Int, key: Int, seed: Int): String {
        // Maps the index, seed and a fixed constant to a slot by XOR and keeps the low 16 bits;
        // the result must be below 20 or the cache and table lookups go out of bounds, and the
        // table entry at that slot must be non-null for the !! to pass.
        val slot = (index xor seed xor 0xffffe0ef.toInt()) and 0xffff
        if (cache[slot] == null) {
            val chars = table[slot]!!.toCharArray()
            // shifts has 256 entries, so masking the first character's code with 0xff always
            // yields a valid index.
            val shift = shifts[chars[0].code and 0xff]
            val mixed = key xor seed
            // The low byte of key xor seed, minus shift, gives the key for even positions, wrapped
            // back into 0..255; for a low byte of 10 and a shift of 15 the raw value is -5, which
            // becomes 251.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            // Bits 8 to 15 of the same mix, minus the same shift and wrapped the same way, give
            // the key for odd positions.
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // After a character is unmasked, its key becomes an 8-bit right rotation by 3
                    // mixed with that unmasked character, so each character depends on all earlier
                    // ones of the same parity; a key of 1 rotates to 32 before the mix, and the
                    // final and 0xff keeps the key a byte even when the character code is above
                    // 255.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            // Stored only after the whole array is processed, so later calls for the same slot
            // skip all of the work above.
            cache[slot] = String(chars).intern()
        }
        return cache[slot]!!
    }
}
