/*
 * Converts SessionData to and from kotlinx.serialization formats as a structure of 16 indexed
 * elements. The element names in the descriptor are not stored as literals: unpackStrings fills
 * encodedStrings with XOR-masked segments, and decodeString unmasks one entry on first use and
 * caches it in decodedStrings. deserialize reads elements either in index order or by the indices
 * the format reports, sets one bit per element it reads, and passes that mask and the values to
 * SessionData's constructor. serialize opens the structure and leaves the writing of elements to
 * SessionData.`write$Self`. Element indices must line up across descriptor, childSerializers and
 * both paths in deserialize.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class)

package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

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

/**
 * As a GeneratedSerializer it exposes childSerializers next to descriptor, so a format can reach
 * the serializer for each element by index.
 */
object SessionDataSerializer : GeneratedSerializer<SessionData> {
    /**
     * Every decodeString call below passes this as endIndex after toInt(), which keeps only its
     * low 32 bits.
     */
    private const val DESCRIPTOR_KEY = 9048441973577L

    // Per-position keys for unpacking the encoded string table.
    private val SEGMENT_KEYS = intArrayOf(71, 47, 79, 14, 117, 12, 62)

    // Key substitution for decodeString, indexed by the first encoded char.
    private val SUBSTITUTION = intArrayOf(
        107, 21, 112, 147, 231, 25, 227, 0, 71, 181,
        104, 119, 26, 114, 50, 42, 45, 204, 67, 163,
        249, 115, 62, 14, 55, 246, 96, 173, 237, 138,
        148, 203, 185, 176, 253, 174, 221, 209, 186, 110,
        242, 218, 8, 205, 146, 216, 139, 23, 255, 230,
        3, 152, 157, 166, 194, 233, 43, 120, 85, 206,
        91, 128, 64, 51, 196, 190, 161, 235, 140, 6,
        81, 40, 15, 99, 250, 134, 117, 132, 164, 135,
        116, 84, 61, 172, 183, 192, 223, 189, 17, 46,
        123, 56, 187, 133, 228, 243, 168, 5, 130, 113,
        11, 109, 65, 171, 234, 127, 44, 76, 24, 143,
        77, 156, 125, 219, 170, 47, 198, 52, 182, 72,
        53, 100, 68, 83, 136, 54, 19, 175, 141, 244,
        95, 153, 18, 150, 232, 48, 74, 159, 191, 144,
        31, 13, 162, 177, 193, 16, 225, 200, 70, 197,
        63, 118, 215, 239, 97, 212, 59, 236, 87, 98,
        66, 28, 75, 39, 78, 248, 158, 35, 88, 121,
        124, 208, 254, 129, 180, 103, 34, 220, 238, 102,
        10, 151, 90, 165, 38, 126, 33, 105, 169, 32,
        229, 9, 49, 57, 108, 93, 36, 41, 22, 37,
        154, 210, 167, 178, 12, 160, 251, 80, 207, 82,
        240, 60, 211, 86, 2, 122, 217, 1, 201, 131,
        202, 94, 30, 4, 224, 247, 245, 214, 226, 73,
        7, 195, 101, 241, 155, 199, 142, 69, 222, 188,
        20, 145, 29, 179, 137, 213, 92, 184, 111, 27,
        79, 149, 252, 89, 58, 106
    )

    /**
     * Kotlin initialises object properties in declaration order, so SEGMENT_KEYS, SUBSTITUTION,
     * this table and decodedStrings must all stay above descriptor, whose initialiser calls
     * decodeString.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(20).also { table ->
        val count = unpackStrings("", 7, 10, table, 0)
        // The second block starts at the slot the first call returned, so the two blocks fill one
        // contiguous run of the 20 slots.
        unpackStrings("", 23, 99, table, count)
    }
    /**
     * Holds each string after decodeString has unmasked it. It uses the same indices as
     * encodedStrings, so each entry is decoded at most once.
     */
    private val decodedStrings = arrayOfNulls<String>(20)

    /**
     * Declares 16 elements. The boolean on each addElement is isOptional: indices 2, 3, 8, 10, 11,
     * 13, 14 and 15 are optional, and the other eight are required even where their type is
     * nullable, such as 6 and 7.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(decodeString(1054117462, -1054146043, DESCRIPTOR_KEY.toInt()), this, 16).apply {
        addElement(decodeString(1054117457, 1054132332, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117456, -1054119962, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117459, 1054139714, DESCRIPTOR_KEY.toInt()), true)
        addElement(decodeString(1054117458, -1054141008, DESCRIPTOR_KEY.toInt()), true)
        addElement(decodeString(1054117469, -1054129379, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117468, 1054145671, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117471, -1054126553, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117470, -1054125706, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117465, -1054132604, DESCRIPTOR_KEY.toInt()), true)
        addElement(decodeString(1054117464, 1054135784, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117467, 1054140051, DESCRIPTOR_KEY.toInt()), true)
        addElement(decodeString(1054117466, 1054137374, DESCRIPTOR_KEY.toInt()), true)
        addElement(decodeString(1054117445, -1054128963, DESCRIPTOR_KEY.toInt()), false)
        addElement(decodeString(1054117444, -1054141481, DESCRIPTOR_KEY.toInt()), true)
        addElement(decodeString(1054117447, 1054118575, DESCRIPTOR_KEY.toInt()), true)
        addElement(decodeString(1054117446, 1054116297, DESCRIPTOR_KEY.toInt()), true)
    }

    /**
     * Position i here must match element i in descriptor and the serializer deserialize uses for
     * index i. Reordering one list without the others would decode values into the wrong fields.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        StringSerializer,
        StringSerializer,
        EndpointSerializers.nullable,
        EndpointSerializers.nullable,
        StringSerializer,
        StringSerializer,
        StringSerializer.nullable,
        StringSerializer.nullable,
        ProjectInfoSerializer.nullable,
        ArrayListSerializer(EndpointSerializers),
        EndpointSerializers.nullable,
        RemoteSettingsSerializer.nullable,
        LinkedHashSetSerializer(Capability.serializer()),
        StringSerializer.nullable,
        StringSerializer.nullable,
        EndpointSerializers.nullable
        )

    override fun deserialize(decoder: Decoder): SessionData {
        // Gets bit i once element i has been read. For example, reading only elements 0, 1 and 4
        // leaves 1 or 2 or 0x10 = 0x13.
        var seen = 0
        var local0: String? = null
        var local1: String? = null
        var local2: CertificateChain? = null
        var local3: CertificateChain? = null
        var local4: String? = null
        var local5: String? = null
        var local6: String? = null
        var local7: String? = null
        var local8: ProjectInfo? = null
        var local9: List<CertificateChain>? = null
        var local10: CertificateChain? = null
        var local11: RemoteSettings? = null
        var local12: Set<Capability>? = null
        var local13: String? = null
        var local14: String? = null
        var local15: CertificateChain? = null
        // A local copy, so every call below passes the same descriptor.
        val descriptor = descriptor
        val composite = decoder.beginStructure(descriptor)
        // A format that answers true here sends every element in index order without indices, so
        // all 16 are read straight through and all 16 bits are set, giving 0xFFFF.
        if (composite.decodeSequentially()) {
            local0 = composite.decodeStringElement(descriptor, 0)
            seen = seen or 1
            local1 = composite.decodeStringElement(descriptor, 1)
            seen = seen or 2
            // The current value is passed as previousValue, which lets a format merge a repeated
            // element instead of replacing it.
            local2 = composite.decodeNullableSerializableElement(descriptor, 2, EndpointSerializers, local2)
            seen = seen or 4
            local3 = composite.decodeNullableSerializableElement(descriptor, 3, EndpointSerializers, local3)
            seen = seen or 8
            local4 = composite.decodeStringElement(descriptor, 4)
            seen = seen or 0x10
            local5 = composite.decodeStringElement(descriptor, 5)
            seen = seen or 0x20
            local6 = composite.decodeNullableSerializableElement(descriptor, 6, StringSerializer, local6)
            seen = seen or 0x40
            local7 = composite.decodeNullableSerializableElement(descriptor, 7, StringSerializer, local7)
            seen = seen or 0x80
            local8 = composite.decodeNullableSerializableElement(descriptor, 8, ProjectInfoSerializer, local8)
            seen = seen or 0x100
            local9 = composite.decodeSerializableElement(descriptor, 9, ArrayListSerializer(EndpointSerializers), local9)
            seen = seen or 0x200
            local10 = composite.decodeNullableSerializableElement(descriptor, 10, EndpointSerializers, local10)
            seen = seen or 0x400
            local11 = composite.decodeNullableSerializableElement(descriptor, 11, RemoteSettingsSerializer, local11)
            seen = seen or 0x800
            local12 = composite.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Capability.serializer()), local12)
            seen = seen or 0x1000
            local13 = composite.decodeNullableSerializableElement(descriptor, 13, StringSerializer, local13)
            seen = seen or 0x2000
            local14 = composite.decodeNullableSerializableElement(descriptor, 14, StringSerializer, local14)
            seen = seen or 0x4000
            local15 = composite.decodeNullableSerializableElement(descriptor, 15, EndpointSerializers, local15)
            seen = seen or 0x8000
        } else {
            // In this mode the format supplies the index of each element it holds, in any order,
            // until DECODE_DONE. An index outside 0..15 ends decoding with UnknownFieldException.
            // If an element comes twice, the later value wins and its bit stays set.
            loop@ while (true) {
                val index = composite.decodeElementIndex(descriptor)
                when (index) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    0 -> {
                        local0 = composite.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        local1 = composite.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        local2 = composite.decodeNullableSerializableElement(descriptor, 2, EndpointSerializers, local2)
                        seen = seen or 4
                    }
                    3 -> {
                        local3 = composite.decodeNullableSerializableElement(descriptor, 3, EndpointSerializers, local3)
                        seen = seen or 8
                    }
                    4 -> {
                        local4 = composite.decodeStringElement(descriptor, 4)
                        seen = seen or 0x10
                    }
                    5 -> {
                        local5 = composite.decodeStringElement(descriptor, 5)
                        seen = seen or 0x20
                    }
                    6 -> {
                        local6 = composite.decodeNullableSerializableElement(descriptor, 6, StringSerializer, local6)
                        seen = seen or 0x40
                    }
                    7 -> {
                        local7 = composite.decodeNullableSerializableElement(descriptor, 7, StringSerializer, local7)
                        seen = seen or 0x80
                    }
                    8 -> {
                        local8 = composite.decodeNullableSerializableElement(descriptor, 8, ProjectInfoSerializer, local8)
                        seen = seen or 0x100
                    }
                    9 -> {
                        local9 = composite.decodeSerializableElement(descriptor, 9, ArrayListSerializer(EndpointSerializers), local9)
                        seen = seen or 0x200
                    }
                    10 -> {
                        local10 = composite.decodeNullableSerializableElement(descriptor, 10, EndpointSerializers, local10)
                        seen = seen or 0x400
                    }
                    11 -> {
                        local11 = composite.decodeNullableSerializableElement(descriptor, 11, RemoteSettingsSerializer, local11)
                        seen = seen or 0x800
                    }
                    12 -> {
                        local12 = composite.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Capability.serializer()), local12)
                        seen = seen or 0x1000
                    }
                    13 -> {
                        local13 = composite.decodeNullableSerializableElement(descriptor, 13, StringSerializer, local13)
                        seen = seen or 0x2000
                    }
                    14 -> {
                        local14 = composite.decodeNullableSerializableElement(descriptor, 14, StringSerializer, local14)
                        seen = seen or 0x4000
                    }
                    15 -> {
                        local15 = composite.decodeNullableSerializableElement(descriptor, 15, EndpointSerializers, local15)
                        seen = seen or 0x8000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Must follow the last element read, because formats finish the structure here, for
        // example by consuming its closing token.
        composite.endStructure(descriptor)
        // Elements that were never read arrive as null. The mask tells the constructor which ones
        // were present, so it can handle missing required or optional elements itself. The
        // trailing null fills the constructor's last parameter.
        return SessionData(seen, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9, local10, local11, local12, local13, local14, local15, null)
    }

    override fun serialize(encoder: Encoder, value: SessionData) {
        val descriptor = descriptor
        val composite = encoder.beginStructure(descriptor)
        // Element writing happens inside SessionData, between the beginStructure and endStructure
        // calls made here.
        SessionData.`write$Self`(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    // Splits a packed block of length-prefixed segments into target and returns the next free slot.
    private fun unpackStrings(data: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
        // count is the next free slot in target. The first segment's length comes from
        // firstLength, and every later length is read from the char just before its segment.
        var count = start
        var length = firstLength
        var position = 0
        while (true) {
            // Copies one segment so it can be unmasked in place without changing data.
            val chars = data.substring(position, position + length).toCharArray()
            var index = 0
            do {
                // Each char is XORed with key combined with a per-position key that repeats every
                // 7 chars. For example, index 8 uses SEGMENT_KEYS[1].
                chars[index] = (chars[index].code xor (key xor SEGMENT_KEYS[index % 7])).toChar()
                index++
            } while (index < chars.size)
            // Interning makes repeated strings share one instance.
            target[count++] = String(chars).intern()
            position += length
            if (position >= data.length) return count
            // The char after a segment is its successor's length prefix, and position then moves
            // past it.
            length = data[position].code
            position++
        }
    }

    private fun decodeString(aTag: Int, startIndex: Int, endIndex: Int): String {
        // The 16-bit tag picks the slot in both tables, so it must fall within 0..19.
        val tag = (aTag xor endIndex xor 0xffffe51c.toInt()) and 0xFFFF
        if (decodedStrings[tag] == null) {
            val string = encodedStrings[tag]!!.toCharArray()
            // The first masked char, reduced to a byte, selects a value from SUBSTITUTION. That
            // value is taken off both starting keys.
            val magic = SUBSTITUTION[string[0].code and 0xFF]
            val seed = startIndex xor endIndex
            // Both keys come from a byte of seed minus magic, wrapped into 0..255. For example, a
            // low byte of 10 with magic 20 gives -10 + 256 = 246. touch does the same with seed's
            // second byte.
            var offset = ((seed and 0xFF) - magic).let { if (it < 0) it + 256 else it }
            var touch = (((seed and 0xFFFF) ushr 8) - magic).let { if (it < 0) it + 256 else it }
            for (index in string.indices) {
                // Even positions are unmasked with offset and odd positions with touch. Each key
                // then does an 8-bit rotate left by 5, for example 1 becomes 32, and is XORed with
                // the char just unmasked. Because of this, every later char depends on the ones
                // before it.
                if ((index % 2) == 0) {
                    string[index] = (string[index].code xor offset).toChar()
                    offset = (((offset shl 5) or (offset ushr 3)) xor string[index].code) and 0xFF
                } else {
                    string[index] = (string[index].code xor touch).toChar()
                    touch = (((touch shl 5) or (touch ushr 3)) xor string[index].code) and 0xFF
                }
            }
            // Stored interned, so later calls for the same tag return this cached instance without
            // decoding again.
            decodedStrings[tag] = String(string).intern()
        }
        return decodedStrings[tag]!!
    }
}
