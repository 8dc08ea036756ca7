/*
 * Converts SessionInfo2 values to and from kotlinx.serialization encoders and decoders as a
 * hand-written GeneratedSerializer over sixteen elements. The object's initializer unpacks a pool
 * of masked strings into encodedStrings. It then builds the descriptor, taking the serial name and
 * every element name from decodeString, which unmasks a pool entry on first use and caches it in
 * decodedStrings. deserialize reads the elements either in fixed order or by index, records in a
 * bit mask which ones arrived, and passes that mask with the values to the SessionInfo2
 * constructor. serialize leaves the element writes to SessionInfo2.writeSelf. The file-level
 * suppression lets the code use members the compiler would otherwise reject as invisible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/** @see SessionInfo2 */
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object SessionInfoSerializer: GeneratedSerializer<SessionInfo2> {
    // @formatter:off
    private val decodeTable = intArrayOf(
        162, 180, 216, 107, 95, 243, 46, 115, 131, 98, 0, 157, 255, 22, 34, 159,
        206, 110, 184, 201, 196, 20, 6, 54, 81, 141, 83, 213, 36, 124, 247, 1,
        117, 26, 142, 55, 146, 140, 204, 113, 251, 66, 111, 79, 229, 35, 189, 68,
        211, 147, 108, 9, 145, 97, 33, 185, 104, 245, 23, 99, 175, 86, 221, 168,
        48, 195, 50, 41, 4, 29, 181, 80, 153, 25, 18, 101, 126, 161, 156, 239,
        16, 114, 122, 219, 69, 78, 74, 167, 144, 217, 128, 7, 60, 171, 173, 249,
        49, 120, 135, 118, 93, 44, 190, 30, 63, 52, 178, 72, 3, 132, 160, 148,
        205, 241, 64, 226, 228, 75, 174, 40, 8, 47, 90, 218, 13, 164, 238, 134,
        254, 17, 103, 77, 94, 59, 109, 39, 2, 92, 15, 11, 248, 67, 121, 53,
        186, 154, 96, 227, 215, 65, 193, 123, 170, 82, 224, 208, 194, 231, 129, 89,
        84, 149, 58, 191, 12, 179, 220, 62, 158, 252, 133, 51, 28, 45, 100, 225,
        70, 76, 88, 165, 24, 246, 192, 188, 91, 116, 235, 236, 57, 230, 105, 27,
        85, 163, 31, 244, 38, 199, 209, 151, 139, 214, 5, 166, 232, 42, 242, 187,
        138, 253, 130, 210, 197, 87, 152, 176, 127, 73, 106, 19, 200, 250, 10, 237,
        203, 61, 32, 223, 56, 43, 137, 222, 183, 112, 198, 240, 136, 71, 37, 169,
        233, 155, 21, 182, 125, 207, 143, 234, 202, 119, 212, 172, 102, 150, 14, 177)
    // @formatter:on

    // per-position masks used when unpacking the string pool
    private val packMasks = intArrayOf(18, 67, 48, 36, 30, 97, 55)

    /**
     * Masked pool entries in the order they were unpacked, addressed by the slot that decodeString
     * computes; filled once in init and only read afterwards.
     */
    private val encodedStrings: Array<String?>
    /**
     * Cache parallel to encodedStrings with the same 20 slots; a slot stays null until
     * decodeString first unmasks it.
     */
    private val decodedStrings: Array<String?>

    /**
     * Built in init with 16 elements; the element order here must match childSerializers, the
     * indices and mask bits in deserialize, and the order writeSelf writes in.
     */
    override val descriptor: SerialDescriptor

    init {
        // The pool is stored as length-prefixed segments, each XOR-masked per position.
        val strings = arrayOfNulls<String>(20)
        // Running write position into strings across both packed inputs; more than 20 segments in
        // total would overflow the array and throw.
        var count = 0
        // Each triple gives a packed string, the length of its first segment and a mask combined
        // with packMasks; every later segment's length is read from the char just before it.
        for ((packed, firstLength, mask) in listOf(Triple("", 7, 22), Triple("", 8, 28))) {
            var length = firstLength
            var index = 0
            while (true) {
                // substring needs index + length to stay within packed, so every length prefix has
                // to fit the data that follows it.
                val chars = packed.substring(index, index + length).toCharArray()
                var j = 0
                // The do-while runs its body before testing, so each segment must hold at least
                // one char.
                do {
                    // The mask is mask xor packMasks[j % 7], so the per-position masks repeat
                    // every seven chars; position 8 uses packMasks[1] again, as position 1 does.
                    chars[j] = (chars[j].code xor (mask xor packMasks[j % 7])).toChar()
                    j++
                } while (j < chars.size)
                // Interning makes equal pool strings share one instance.
                strings[count++] = String(chars).intern()
                index += length
                // Stops when a segment ends exactly at the end of packed; otherwise the next char
                // is the following segment's length prefix.
                if (index >= packed.length) break
                // The prefix is a char code, so a single segment can be up to 65535 chars long.
                length = packed[index].code
                index++
            }
        }
        encodedStrings = strings
        decodedStrings = arrayOfNulls(20)

        // toInt() keeps only the low 32 bits of the Long; this same key goes to every decodeString
        // call below.
        val key = 13589676681666L.toInt()
        // The first decoded string is the serial name; passing this links the descriptor to this
        // serializer, and 16 fixes the element count.
        descriptor = PluginGeneratedSerialDescriptor(decodeString(-400156710 - -19354, 400156710 - 5686, key), this, 16).apply {
            // Elements are added in index order 0 to 15, and the boolean argument marks an element
            // as optional.
            addElement(decodeString(-400156710 - -19353, -400156710 - -2398, key), false)
            addElement(decodeString(-400156710 - -19352, -400156710 - -19568, key), false)
            addElement(decodeString(-400156710 - -19351, 400156710 - 14014, key), false)
            addElement(decodeString(-400156710 - -19350, -400156710 - 1688, key), true)
            addElement(decodeString(-400156710 - -19365, 400156710 + 1179, key), true)
            addElement(decodeString(-400156710 - -19364, -400156710 - -18977, key), false)
            addElement(decodeString(-400156710 - -19363, -400156710 - -13349, key), false)
            addElement(decodeString(-400156710 - -19362, 400156710 - 246, key), true)
            addElement(decodeString(-400156710 - -19361, 400156710 + 2955, key), true)
            addElement(decodeString(-400156710 - -19360, -400156710 - -18792, key), true)
            addElement(decodeString(-400156710 - -19359, -400156710 - -19510, key), true)
            addElement(decodeString(-400156710 - -19358, 400156710 - 24393, key), true)
            addElement(decodeString(-400156710 - -19341, 400156710 - 15907, key), true)
            addElement(decodeString(-400156710 - -19340, -400156710 - -14602, key), true)
            addElement(decodeString(-400156710 - -19339, 400156710 - 19145, key), true)
            addElement(decodeString(-400156710 - -19338, -400156710 - -13580, key), true)
        }
    }

    /**
     * One serializer per element in index order; the nullable wrappers make elements 3, 4 and 8 to
     * 15 accept null, while 0, 1, 2, 5, 6 and 7 stay non-null.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
        String.serializer(), 
        String.serializer(), 
        NodeType.serializer(), 
        String.serializer().nullable, 
        String.serializer().nullable, 
        EndpointSerializers, 
        EndpointSerializers, 
        Boolean.serializer(), 
        ListSerializer(EndpointSerializers).nullable, 
        EndpointSerializers.nullable, 
        Flags.nullable, 
        SetSerializer(ComponentSpec.serializer()).nullable, 
        Boolean.serializer().nullable, 
        String.serializer().nullable, 
        MapSerializer(String.serializer(), String.serializer()).nullable, 
        String.serializer().nullable
    )

    /**
     * Locals for elements that never arrive keep their defaults, null or false. The seen mask
     * tells SessionInfo2 which values were actually read.
     */
    override fun deserialize(decoder: Decoder): SessionInfo2 {
        val dec = decoder.beginStructure(descriptor)
        // bit n is set once element n has been read
        var seen = 0
        var t0: String? = null;
        var t1: String? = null;
        var t2: NodeType? = null;
        var t3: String? = null;
        var t4: String? = null;
        var t5: ChainLink? = null;
        var t6: ChainLink? = null;
        var t7: Boolean = false;
        var t8: List<ChainLink>? = null;
        var t9: ChainLink? = null;
        var t10: Ident? = null;
        var t11: Set<ComponentSpec>? = null;
        var t12: Boolean? = null;
        var t13: String? = null;
        var t14: Map<String, String>? = null;
        var t15: String? = null;

        // When the format promises every element in order, all sixteen are read directly and seen
        // ends as 0xFFFF.
        if (dec.decodeSequentially()) {
            t0 = dec.decodeStringElement(descriptor, 0)
            seen = seen or 1
            t1 = dec.decodeStringElement(descriptor, 1)
            seen = seen or 2
            // Passing the current value as the previous value lets the decoder merge it if the
            // element is read again.
            t2 = dec.decodeSerializableElement(descriptor, 2, NodeType.serializer(), t2)
            seen = seen or 4
            t3 = dec.decodeNullableSerializableElement(descriptor, 3, String.serializer(), t3)
            seen = seen or 8
            t4 = dec.decodeNullableSerializableElement(descriptor, 4, String.serializer(), t4)
            seen = seen or 0x10
            t5 = dec.decodeSerializableElement(descriptor, 5, EndpointSerializers, t5)
            seen = seen or 0x20
            t6 = dec.decodeSerializableElement(descriptor, 6, EndpointSerializers, t6)
            seen = seen or 0x40
            t7 = dec.decodeBooleanElement(descriptor, 7)
            seen = seen or 0x80
            t8 = dec.decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializers), t8)
            seen = seen or 0x100
            t9 = dec.decodeNullableSerializableElement(descriptor, 9, EndpointSerializers, t9)
            seen = seen or 0x200
            t10 = dec.decodeNullableSerializableElement(descriptor, 10, Flags, t10)
            seen = seen or 0x400
            t11 = dec.decodeNullableSerializableElement(descriptor, 11, SetSerializer(ComponentSpec.serializer()), t11)
            seen = seen or 0x800
            t12 = dec.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), t12)
            seen = seen or 0x1000
            t13 = dec.decodeNullableSerializableElement(descriptor, 13, String.serializer(), t13)
            seen = seen or 0x2000
            t14 = dec.decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), t14)
            seen = seen or 0x4000
            t15 = dec.decodeNullableSerializableElement(descriptor, 15, String.serializer(), t15)
            seen = seen or 0x8000
        } else {
            // Otherwise indices come in whatever order the input has, until DECODE_DONE. Input
            // holding only elements 0, 1, 2, 5 and 6 ends with seen = 1 + 2 + 4 + 0x20 + 0x40 =
            // 0x67. A repeated element overwrites its value and sets the same bit again.
            decloop@ while (true) {
                // Any other index, including negative markers other than DECODE_DONE, reaches the
                // else branch and throws UnknownFieldException.
                when (val i = dec.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@decloop
                    0 -> { t0 = dec.decodeStringElement(descriptor, 0); seen = seen or 1 }
                    1 -> { t1 = dec.decodeStringElement(descriptor, 1); seen = seen or 2 }
                    2 -> { t2 = dec.decodeSerializableElement(descriptor, 2, NodeType.serializer(), t2); seen = seen or 4 }
                    3 -> { t3 = dec.decodeNullableSerializableElement(descriptor, 3, String.serializer(), t3); seen = seen or 8 }
                    4 -> { t4 = dec.decodeNullableSerializableElement(descriptor, 4, String.serializer(), t4); seen = seen or 0x10 }
                    5 -> { t5 = dec.decodeSerializableElement(descriptor, 5, EndpointSerializers, t5); seen = seen or 0x20 }
                    6 -> { t6 = dec.decodeSerializableElement(descriptor, 6, EndpointSerializers, t6); seen = seen or 0x40 }
                    7 -> { t7 = dec.decodeBooleanElement(descriptor, 7); seen = seen or 0x80 }
                    8 -> { t8 = dec.decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializers), t8); seen = seen or 0x100 }
                    9 -> { t9 = dec.decodeNullableSerializableElement(descriptor, 9, EndpointSerializers, t9); seen = seen or 0x200 }
                    10 -> { t10 = dec.decodeNullableSerializableElement(descriptor, 10, Flags, t10); seen = seen or 0x400 }
                    11 -> { t11 = dec.decodeNullableSerializableElement(descriptor, 11, SetSerializer(ComponentSpec.serializer()), t11); seen = seen or 0x800 }
                    12 -> { t12 = dec.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), t12); seen = seen or 0x1000 }
                    13 -> { t13 = dec.decodeNullableSerializableElement(descriptor, 13, String.serializer(), t13); seen = seen or 0x2000 }
                    14 -> { t14 = dec.decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), t14); seen = seen or 0x4000 }
                    15 -> { t15 = dec.decodeNullableSerializableElement(descriptor, 15, String.serializer(), t15); seen = seen or 0x8000 }
                    else -> throw UnknownFieldException(i)
                }
            }
        }

        // The structure is closed after every element is read and before the result is built.
        dec.endStructure(descriptor)

        // The mask comes first, then the sixteen values in element order, followed by null for the
        // final parameter.
        return SessionInfo2(seen, t0, t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14, t15, null)
    }

    /**
     * Opens the structure with the same descriptor that writeSelf writes its elements against,
     * then closes it.
     */
    override fun serialize(encoder: Encoder, value: SessionInfo2) {
        val composite = encoder.beginStructure(descriptor)
        SessionInfo2.writeSelf(value, composite, descriptor)
        composite.endStructure(descriptor)
    }

    // Lazily unmasks an entry of the string pool; the slot is derived from index and key.
    private fun decodeString(index: Int, seed: Int, key: Int): String {
        // The slot is index xor key xor a fixed constant, cut to the low 16 bits; it has to come
        // out between 0 and 19, or the array access throws.
        val slot = index.xor(key).xor(0xFFFF8AB5.toInt()).and(0xffff)
        // Only the first call for a slot unmasks it; later calls return the cached string.
        if (decodedStrings[slot] == null) {
                val r = encodedStrings[slot]!!.toCharArray()
                // The and 0xff keeps the table index in 0..255, so the first char's low byte
                // chooses the starting shift.
                val shift = decodeTable[r[0].code and 0xff]
                val mixed = seed xor key
                // separate rolling keys for even and odd positions
                var evenKey = (mixed and 0xff) - shift
                // Brings the key back into 0..255; for example, a low byte of 10 with a shift of
                // 30 gives -20, which becomes 236.
                if (evenKey < 0) evenKey += 256
                // The odd key starts from the second byte of mixed, reduced by the same shift.
                var oddKey = ((mixed and 0xffff) ushr 8) - shift
                if (oddKey < 0) oddKey += 256
                for (j in r.indices) {
                    val c = r[j]
                    if (j % 2 == 0) {
                        r[j] = (c.code xor evenKey).toChar()
                        // Rotates the 8-bit key right by 3 and xors in the char just decoded, so
                        // each even position depends on every earlier even char; a key of 1
                        // becomes 32 before the xor.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor r[j].code) and 0xff
                    } else {
                        r[j] = (c.code xor oddKey).toChar()
                        // The same rolling update as for even positions, kept separate for odd
                        // positions.
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor r[j].code) and 0xff
                    }
                }
                // Stores the interned result so later lookups of this slot skip the unmasking.
                decodedStrings[slot] = String(r).intern()
        }
        return decodedStrings[slot]!!
    }
}
