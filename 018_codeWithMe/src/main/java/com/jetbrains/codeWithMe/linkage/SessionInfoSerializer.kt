/*
 * Turns CompatibilityInfo into kotlinx.serialization elements and back through a hand-written
 * GeneratedSerializer over fifteen elements. The element names are not kept as plain literals. The
 * init block first splits two source strings into chunks in encodedNames, and the descriptor
 * initializer then asks decodeString for each name, which recovers it and caches it in
 * decodedNames. Kotlin runs an object's property initializers and init blocks in text order, so
 * the tables and the init block must stay above descriptor. Otherwise decodeString would meet
 * empty slots. deserialize fills fifteen locals plus a presence bit mask and passes them to
 * CompatibilityInfo's constructor, while serialize hands writing to CompatibilityInfo.write.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.linkage

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * GeneratedSerializer and PluginGeneratedSerialDescriptor belong to the library's internal and
 * experimental API, so both opt-ins are needed to compile.
 */
@OptIn(ExperimentalSerializationApi::class, InternalSerializationApi::class)
object SessionInfoSerializer : GeneratedSerializer<CompatibilityInfo> {
    /**
     * Position in this array is the element index. It must line up with the addElement order in
     * descriptor and the indices in deserialize: 0, 1, 4 and 5 are plain strings, 9 a list, 12 a
     * set, and every other index takes a nullable wrapper.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(String.serializer(), String.serializer(), PeerInfoSerializer.nullable,
            PeerInfoSerializer.nullable, String.serializer(), String.serializer(), String.serializer().nullable,
            String.serializer().nullable, TimeoutsSerializer.nullable, ListSerializer(
            PeerInfoSerializer
        ), PeerInfoSerializer.nullable, ConnectionOptionsSerializer.nullable, SetSerializer(
            Flag.Companion.serializer()
        ), String.serializer().nullable, String.serializer().nullable)
    }

    /**
     * Only toInt() of this value is used, which keeps the low 32 bits; it is the extra argument of
     * every decodeString call.
     */
    private const val descriptorSeed = 31209486479453L

    /**
     * Source text for the first unpack call: its first chunk is 7 chars and its XOR base is 79.
     */
    private val blob = ""

    /**
     * Source text for the second unpack call: its first chunk is 12 chars and its XOR base is 6,
     * and its names go into the slots after those of the first source.
     */
    private val secondBlob = ""

    /**
     * Holds 19 slots, filled in unpack order; a decodeString slot index of 19 or more throws, and
     * an unfilled slot fails at the !! in decodeString.
     */
    private val encodedNames = arrayOfNulls<String>(19)

    /**
     * Cache parallel to encodedNames; a non-null slot means that name was already decoded and is
     * returned as is.
     */
    private val decodedNames = arrayOfNulls<String>(19)

    /**
     * Seven entries, cycled by i % 7 inside each chunk, so a chunk's key position restarts at
     * zero.
     */
    private val keys = intArrayOf(11, 77, 91, 107, 75, 115, 15)

    /**
     * Indexed by the low byte of a name's first encoded char, so it needs 256 entries, which it
     * has; the value it gives is subtracted from both key bytes in decodeString.
     */
    private val offsets = intArrayOf(
        153,
        207,
        198,
        208,
        245,
        143,
        109,
        98,
        231,
        48,
        26,
        136,
        51,
        87,
        165,
        60,
        175,
        32,
        189,
        96,
        59,
        85,
        83,
        99,
        159,
        134,
        199,
        168,
        220,
        167,
        12,
        62,
        89,
        139,
        169,
        148,
        11,
        144,
        41,
        130,
        123,
        194,
        28,
        107,
        212,
        10,
        184,
        86,
        141,
        80,
        251,
        7,
        229,
        44,
        234,
        3,
        74,
        64,
        105,
        166,
        164,
        203,
        76,
        187,
        197,
        77,
        140,
        174,
        244,
        27,
        58,
        113,
        22,
        237,
        201,
        20,
        47,
        133,
        209,
        1,
        73,
        213,
        215,
        88,
        128,
        181,
        182,
        46,
        43,
        104,
        192,
        193,
        125,
        108,
        142,
        94,
        126,
        154,
        100,
        205,
        242,
        247,
        110,
        255,
        119,
        152,
        138,
        13,
        15,
        95,
        23,
        239,
        70,
        216,
        65,
        156,
        127,
        149,
        170,
        69,
        117,
        163,
        66,
        112,
        161,
        5,
        53,
        204,
        226,
        183,
        0,
        21,
        135,
        211,
        75,
        68,
        2,
        232,
        93,
        172,
        246,
        147,
        122,
        248,
        101,
        217,
        162,
        118,
        176,
        35,
        82,
        92,
        61,
        56,
        67,
        38,
        84,
        151,
        114,
        178,
        63,
        54,
        103,
        235,
        179,
        8,
        225,
        200,
        31,
        157,
        52,
        240,
        132,
        42,
        210,
        90,
        224,
        180,
        190,
        252,
        111,
        18,
        71,
        39,
        188,
        196,
        137,
        214,
        34,
        150,
        241,
        195,
        37,
        45,
        29,
        40,
        221,
        30,
        186,
        121,
        243,
        160,
        9,
        223,
        17,
        129,
        55,
        116,
        6,
        81,
        24,
        102,
        227,
        155,
        19,
        202,
        249,
        171,
        78,
        120,
        191,
        254,
        177,
        106,
        16,
        72,
        146,
        238,
        25,
        218,
        50,
        14,
        250,
        206,
        230,
        145,
        233,
        219,
        185,
        36,
        4,
        158,
        253,
        49,
        131,
        91,
        173,
        97,
        57,
        236,
        33,
        124,
        79,
        228,
        222,
        115
    )

    // Each blob is a run of chunks: the first chunk has a fixed length, every later one is prefixed by its length.
    init {
        // Shared by both unpack calls, so the second source's names continue from the slot where
        // the first source stopped; the two together must yield at most 19 chunks.
        var element = 0
        // Each char of a chunk is XORed with base xor keys[i % 7]; for the first source the first
        // char uses 79 xor 11 = 68.
        fun unpack(source: String, firstLength: Int, base: Int) {
            var last = 0
            var offset = firstLength
            while (true) {
                // substring throws if a length prefix, or the first fixed length, runs past the
                // end of the source.
                val encoded = source.substring(last, last + offset).toCharArray()
                for (i in encoded.indices) encoded[i] = (encoded[i].code xor (base xor keys[i % 7])).toChar()
                encodedNames[element++] = String(encoded).intern()
                last += offset
                // Stops only when a chunk ends exactly at or past the end; otherwise the char at
                // last is taken as the next chunk's length.
                if (last >= source.length) break
                // The prefix is a raw char code, so a chunk can be 0 to 65535 chars long; a zero
                // gives an empty name.
                offset = source[last].code
                last++
            }
        }
        // The order of these two calls fixes which slot each name lands in, and decodeString's
        // slot numbers depend on it.
        unpack(blob, 7, 79)
        unpack(secondBlob, 12, 6)
    }

    /**
     * The first decodeString argument picks the slot and the second seeds the char key; for
     * example, the serial name's first argument is -2040890970 + 5841 = -2040885129. The 15 is the
     * element count. The boolean in each addElement marks the element optional, and here that is
     * true for 2, 3, 8, 10, 11, 13 and 14.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(decodeString(-2040890970 - -5841, -2040890970 - -28789, descriptorSeed.toInt()), this, 15).apply {
        addElement(decodeString(-2040890970 - -5834, -2040890970 - -18510, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5835, 2040890970 - 28264, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5836, 2040890970 - 33932, descriptorSeed.toInt()), true)
        addElement(decodeString(-2040890970 - -5837, -2040890970 - -6443, descriptorSeed.toInt()), true)
        addElement(decodeString(-2040890970 - -5846, 2040890970 - 20197, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5847, -2040890970 - -28221, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5848, 2040890970 - 31881, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5849, -2040890970 - -3573, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5842, 2040890970 - 14539, descriptorSeed.toInt()), true)
        addElement(decodeString(-2040890970 - -5843, 2040890970 - 18213, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5844, 2040890970 - 12926, descriptorSeed.toInt()), true)
        addElement(decodeString(-2040890970 - -5845, -2040890970 - -8200, descriptorSeed.toInt()), true)
        addElement(decodeString(-2040890970 - -5822, 2040890970 - 4190, descriptorSeed.toInt()), false)
        addElement(decodeString(-2040890970 - -5823, -2040890970 - -15159, descriptorSeed.toInt()), true)
        addElement(decodeString(-2040890970 - -5824, -2040890970 - -18664, descriptorSeed.toInt()), true)
    }

    /**
     * Bit n of bitMask0 is set once element n is read; reading only elements 0, 1 and 4, for
     * example, gives 0x1 | 0x2 | 0x10 = 0x13.
     */
    override fun deserialize(decoder: Decoder): CompatibilityInfo {
        var bitMask0 = 0
        var local0: String? = null
        var local1: String? = null
        var local2: PeerInfo? = null
        var local3: PeerInfo? = null
        var local4: String? = null
        var local5: String? = null
        var local6: String? = null
        var local7: String? = null
        var local8: Timeouts? = null
        var local9: List<PeerInfo>? = null
        var local10: PeerInfo? = null
        var local11: ConnectionOptions? = null
        var local12: Set<Flag>? = null
        var local13: String? = null
        var local14: String? = null
        // Every beginStructure must be closed by the endStructure further down, after all reads.
        val input = decoder.beginStructure(descriptor)
        // In this branch the format delivers every element in index order, so all fifteen bits get
        // set and the mask ends as 0x7FFF.
        if (input.decodeSequentially()) {
            local0 = input.decodeStringElement(descriptor, 0)
            bitMask0 = bitMask0 or 0x1
            local1 = input.decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 0x2
            // The current local, still null on this path, is passed as the old value the decoder
            // may build on.
            local2 = input.decodeNullableSerializableElement(descriptor, 2, PeerInfoSerializer, local2)
            bitMask0 = bitMask0 or 0x4
            local3 = input.decodeNullableSerializableElement(descriptor, 3, PeerInfoSerializer, local3)
            bitMask0 = bitMask0 or 0x8
            local4 = input.decodeStringElement(descriptor, 4)
            bitMask0 = bitMask0 or 0x10
            local5 = input.decodeStringElement(descriptor, 5)
            bitMask0 = bitMask0 or 0x20
            local6 = input.decodeNullableSerializableElement(descriptor, 6, String.serializer(), local6)
            bitMask0 = bitMask0 or 0x40
            local7 = input.decodeNullableSerializableElement(descriptor, 7, String.serializer(), local7)
            bitMask0 = bitMask0 or 0x80
            local8 = input.decodeNullableSerializableElement(descriptor, 8, TimeoutsSerializer, local8)
            bitMask0 = bitMask0 or 0x100
            // The list and the set are not nullable, so they use decodeSerializableElement instead
            // of the nullable variant.
            local9 = input.decodeSerializableElement(descriptor, 9, ListSerializer(
                PeerInfoSerializer
            ), local9)
            bitMask0 = bitMask0 or 0x200
            local10 = input.decodeNullableSerializableElement(descriptor, 10, PeerInfoSerializer, local10)
            bitMask0 = bitMask0 or 0x400
            local11 = input.decodeNullableSerializableElement(descriptor, 11, ConnectionOptionsSerializer, local11)
            bitMask0 = bitMask0 or 0x800
            local12 = input.decodeSerializableElement(descriptor, 12, SetSerializer(
                Flag.Companion.serializer()
            ), local12)
            bitMask0 = bitMask0 or 0x1000
            local13 = input.decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
            bitMask0 = bitMask0 or 0x2000
            local14 = input.decodeNullableSerializableElement(descriptor, 14, String.serializer(),
                local14)
            bitMask0 = bitMask0 or 0x4000
        } else {
            // Elements here come in whatever order the format gives them. An element that never
            // arrives leaves its local null and its bit clear, and a repeated one overwrites the
            // local and passes the earlier value to the decoder.
            var readAll = true
            while (readAll) {
                val index = input.decodeElementIndex(descriptor)
                // Any index other than DECODE_DONE and 0 through 14 ends decoding with
                // UnknownFieldException.
                when (index) {
                    CompositeDecoder.DECODE_DONE -> readAll = false
                    0 -> {
                        local0 = input.decodeStringElement(descriptor, 0)
                        bitMask0 = bitMask0 or 0x1
                    }
                    1 -> {
                        local1 = input.decodeStringElement(descriptor, 1)
                        bitMask0 = bitMask0 or 0x2
                    }
                    2 -> {
                        local2 = input.decodeNullableSerializableElement(descriptor, 2, PeerInfoSerializer, local2)
                        bitMask0 = bitMask0 or 0x4
                    }
                    3 -> {
                        local3 = input.decodeNullableSerializableElement(descriptor, 3, PeerInfoSerializer, local3)
                        bitMask0 = bitMask0 or 0x8
                    }
                    4 -> {
                        local4 = input.decodeStringElement(descriptor, 4)
                        bitMask0 = bitMask0 or 0x10
                    }
                    5 -> {
                        local5 = input.decodeStringElement(descriptor, 5)
                        bitMask0 = bitMask0 or 0x20
                    }
                    6 -> {
                        local6 = input.decodeNullableSerializableElement(descriptor, 6, String.serializer(), local6)
                        bitMask0 = bitMask0 or 0x40
                    }
                    7 -> {
                        local7 = input.decodeNullableSerializableElement(descriptor, 7, String.serializer(), local7)
                        bitMask0 = bitMask0 or 0x80
                    }
                    8 -> {
                        local8 = input.decodeNullableSerializableElement(descriptor, 8, TimeoutsSerializer, local8)
                        bitMask0 = bitMask0 or 0x100
                    }
                    9 -> {
                        local9 = input.decodeSerializableElement(descriptor, 9, ListSerializer(
                            PeerInfoSerializer
                        ), local9)
                        bitMask0 = bitMask0 or 0x200
                    }
                    10 -> {
                        local10 = input.decodeNullableSerializableElement(descriptor, 10, PeerInfoSerializer, local10)
                        bitMask0 = bitMask0 or 0x400
                    }
                    11 -> {
                        local11 = input.decodeNullableSerializableElement(descriptor, 11, ConnectionOptionsSerializer, local11)
                        bitMask0 = bitMask0 or 0x800
                    }
                    12 -> {
                        local12 = input.decodeSerializableElement(descriptor, 12, SetSerializer(
                            Flag.Companion.serializer()
                        ), local12)
                        bitMask0 = bitMask0 or 0x1000
                    }
                    13 -> {
                        local13 = input.decodeNullableSerializableElement(descriptor, 13, String.serializer(), local13)
                        bitMask0 = bitMask0 or 0x2000
                    }
                    14 -> {
                        local14 = input.decodeNullableSerializableElement(descriptor, 14, String.serializer(),
                            local14)
                        bitMask0 = bitMask0 or 0x4000
                    }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // Called on both branches before the object is built, so the decoder closes the structure
        // even when optional elements were missing.
        input.endStructure(descriptor)
        // The mask tells the constructor which of the following values were actually read; the
        // last argument is always null here.
        return CompatibilityInfo(bitMask0, local0, local1, local2, local3, local4, local5, local6, local7, local8, local9, local10, local11, local12,
            local13, local14, null)
    }

    /**
     * Opens the structure with the same descriptor used for reading, so element indices and names
     * match in both directions.
     */
    override fun serialize(encoder: Encoder, value: CompatibilityInfo) {
        val output = encoder.beginStructure(descriptor)
        // CompatibilityInfo.write emits the element values into the already opened structure, and
        // this method only opens and closes it around that call.
        CompatibilityInfo.write(value, output, descriptor)
        output.endStructure(descriptor)
    }

    // Decodes and caches one of the unpacked names; each decoded char feeds the rolling key of its parity.
    private fun decodeString(hashedRoot: Int, hashedOwn: Int, extra: Int): String {
        // The slot is the low 16 bits of hashedRoot xor extra xor 0x6029 and must come out between
        // 0 and 18 to index both tables.
        val hashedClass = (hashedRoot xor extra xor 0x6029) and 0xFFFF
        // Each slot is decoded at most once; later calls return the cached string.
        decodedNames[hashedClass]?.let { return it }
        // toCharArray gives a fresh array, so decoding in place leaves encodedNames unchanged.
        val chars = encodedNames[hashedClass]!!.toCharArray()
        // classHash depends on the encoded name's first char, which is read before the loop
        // changes it.
        val classHash = offsets[chars[0].code and 0xFF]
        val key = hashedOwn xor extra
        // k1 comes from the key's low byte and k2 from its second byte, each minus classHash and
        // wrapped by fixOverflow; a byte of 10 with classHash 30, for example, gives -20 and then
        // 236.
        var k1 = ((key and 0xFF) - classHash).fixOverflow()
        var k2 = (((key and 0xFFFF) ushr 8) - classHash).fixOverflow()
        for (i in chars.indices) {
            // Even positions are decoded with k1 and odd ones with k2, and the two keys never mix.
            if (i % 2 == 0) {
                chars[i] = (chars[i].code xor k1).toChar()
                // Rotates the 8-bit key right by 3, with the bits shifted out by ushr 3 brought
                // back in by shl 5, then XORs in the decoded char and keeps the low byte. Each
                // output thus depends on every earlier char of the same parity; k1 = 1, for
                // example, rotates to 32.
                k1 = (((k1 ushr 3) or (k1 shl 5)) xor chars[i].code) and 0xFF
            } else {
                chars[i] = (chars[i].code xor k2).toChar()
                k2 = (((k2 ushr 3) or (k2 shl 5)) xor chars[i].code) and 0xFF
            }
        }
        // The string is interned and stored in the cache before it is returned, so repeated
        // descriptor lookups share one instance.
        return String(chars).intern().also { decodedNames[hashedClass] = it }
    }

    /**
     * When both operands of the subtraction are in 0..255, the difference lies in -255..255, and
     * adding 0x100 to a negative one brings it back into 0..255.
     */
    private fun Int.fixOverflow(): Int = if (this < 0) this + 0x100 else this

}
