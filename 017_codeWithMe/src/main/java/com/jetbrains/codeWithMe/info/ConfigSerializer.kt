/*
 * Implements the kotlinx.serialization serializer for SessionDescriptor, a structure of seventeen
 * elements whose names come from an encoded string table rather than literals. The init block
 * fills strings, decodeString turns one entry into a name on first use and caches it in
 * decodedCache, and descriptor is built from those names. Deserialization reads elements
 * sequentially or by index, sets one bit per decoded element and hands the bits plus values to the
 * SessionDescriptor constructor, while serialization delegates element writing to
 * SessionDescriptor.write. Initialization order matters: strings, then decodedCache, then
 * descriptor, since each initializer reads the one before.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.info

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.BooleanSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * The HIDDEN deprecation level makes this singleton unresolvable by name from Kotlin source code.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object ConfigSerializer: GeneratedSerializer<SessionDescriptor> {
    /**
     * Seed for the string table lookups.
     */
    private val key = 54035007537449L

    /**
     * Fixed at 21 slots; decodeString indexes this with a value masked to 16 bits, so a computed
     * slot of 21 or more throws ArrayIndexOutOfBoundsException.
     */
    private val strings = arrayOfNulls<String>(21)

    // Decrypts the string table: every chunk is XOR-ed with its pass key and a position mask.
    init {
        // Pass selector: 0 runs the first source with chunk length 7 and state 86, 1 runs the
        // second with chunk length 10 and state 18, and the loop breaks when the second pass runs
        // out of input.
        var outerState = 0
        var outerAccu = ""
        var length = "".length
        var chunkLength = 7
        var j = -1
        // Not reset between passes, so entries from the second pass land after those of the first
        // in strings.
        var i = 0
        var chunkState = 86
        while (true) {
            j += 1
            // Starting j at -1 makes this increment land on index 0 for the first chunk; later it
            // steps past the length character read below. The chunk is copied to a CharArray so it
            // can be changed in place.
            val buffer = outerAccu.substring(j, j + chunkLength).toCharArray()
            var p = 0
            do {
                // Because mask cycles on p % 7, a chunk of length 10 reuses the masks of positions
                // 0 to 2 at positions 7 to 9.
                buffer[p] = (buffer[p].code xor (chunkState xor mask(p))).toChar()
                p++
            } while (p < buffer.size)
            // Interning lets equal names share one String instance.
            strings[i++] = String(buffer).intern()
            // Leaves j on the character just after the chunk, which holds the next chunk's length
            // whenever input remains.
            j += chunkLength
            if (j < length) {
                // each following chunk is prefixed by its length
                chunkLength = outerAccu[j].code
                continue
            }
            // The second time the input runs out, outerState is already 1, so decoding ends here.
            if (outerState != 0) break
            outerState = 1
            outerAccu = ""
            length = "".length
            chunkLength = 10
            j = -1
            chunkState = 18
        }
    }

    /**
     * Must stay below the init block and above descriptor: its size is read from strings, and
     * descriptor's initializer calls decodeString, which reads and fills this array.
     */
    private val decodedCache: Array<String?> = arrayOfNulls<String>(strings.size)

    /**
     * The third argument, 17, is the element count; it has to agree with the number of addElement
     * calls, the size of childSerializers and the indices 0 to 16 handled in deserialize.
     */
    override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(decodeString(23985810 + 18701, -23985810 - 20620, key.toInt()), this, 17).apply {
        // Element indices follow call order. The second argument is isOptional, so elements 0, 1,
        // 2, 5 and 6 are required and all others may be absent from input.
        addElement(decodeString(23985810 + 18694, -23985810 - 4228, key.toInt()),
                false)
        addElement(decodeString(23985810 + 18695, -23985810 - 28707, key.toInt()),
                false)
        // Postfix calls bind before unary minus: (-32713).toChar() keeps the low 16 bits, giving
        // code 65536 - 32713 = 32823, so the second argument works out to -23985810 - 32823.
        addElement(decodeString(23985810 + 18696, -23985810 + -(-32713).toChar().code, key.toInt()),
                false)
        addElement(decodeString(23985810 + 18697, -23985810 - 25775, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18690, -23985810 - 14337, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18691, -23985810 - 20755, key.toInt()),
                false)
        addElement(decodeString(23985810 + 18692, -23985810 - 8625, key.toInt()),
                false)
        addElement(decodeString(23985810 + 18693, -23985810 - 2328, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18686, -23985810 - 19709, key.toInt()),
                true)
        // Some calls pass a positive second argument; decodeString uses only the low 16 bits of it
        // after XOR with seed, so sign counts only through those bits.
        addElement(decodeString(23985810 + 18687, 23985810 + 22465, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18688, 23985810 + 1521, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18689, -23985810 - 4065, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18682, -23985810 - 18604, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18683, -23985810 - 19342, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18684, 23985810 + 13811, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18685, 23985810 + 12575, key.toInt()),
                true)
        addElement(decodeString(23985810 + 18678, -23985810 - 2816, key.toInt()),
                true)
    }

    /**
     * Position n must be the serializer for element n as added to descriptor; the nullable
     * wrappers mark elements that may decode to null, while element 7 is a plain Boolean.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf(StringSerializer, StringSerializer, FileReference.serializer(),
                        (StringSerializer.nullable), (StringSerializer.nullable), EndpointSerializers,
                        EndpointSerializers, BooleanSerializer,
                        (ArrayListSerializer(EndpointSerializers)).nullable, (EndpointSerializers.nullable),
                        (JreInfoSerializer.nullable),
                        (LinkedHashSetSerializer(Tag.serializer())).nullable,
                        (BooleanSerializer.nullable),
                        (StringSerializer.nullable),
                        (LinkedHashMapSerializer(StringSerializer, StringSerializer)).nullable,
                        (StringSerializer.nullable), (BooleanSerializer.nullable))
    }

    /**
     * Works in two modes chosen by the decoder: a fixed in-order read of all 17 elements, or a
     * loop driven by the element indices the decoder reports.
     */
    override fun deserialize(decoder: Decoder): SessionDescriptor {
        val dec = decoder.beginStructure(descriptor)
        var readAll = false
        // Bit n is set once element n is decoded; when all 17 are seen the mask equals 0x1FFFF.
        var seen1 = 0
        var item0 = null as String?
        var item1 = null as String?
        var item2 = null as FileReference?
        var item3 = null as String?
        var item4 = null as String?
        var item5 = null as ConnectionOptions?
        var item6 = null as ConnectionOptions?
        var item7 = false
        var item8 = null as List<ConnectionOptions>?
        var item9 = null as ConnectionOptions?
        var item10 = null as JreInfo?
        var item11 = null as Set<Tag>?
        var item12 = null as Boolean?
        var item13 = null as String?
        var item14 = null as Map<String, String>?
        var item15 = null as String?
        var item16 = null as Boolean?
        if (dec.decodeSequentially()) {
            item0 = dec.decodeStringElement(descriptor, 0)
            seen1 = seen1 or 0b1
            item1 = dec.decodeStringElement(descriptor, 1)
            seen1 = seen1 or 0b10
            // The current value is passed as the old value; on this path it is always still null.
            item2 = dec.decodeSerializableElement(descriptor, 2, FileReference.serializer(), item2)
            seen1 = seen1 or 0b100
            item3 = dec.decodeNullableSerializableElement(descriptor, 3, StringSerializer, item3)
            seen1 = seen1 or 0b1000
            item4 = dec.decodeNullableSerializableElement(descriptor, 4, StringSerializer, item4)
            seen1 = seen1 or 0b10000
            item5 = dec.decodeSerializableElement(descriptor, 5, EndpointSerializers, item5)
            seen1 = seen1 or 0b100000
            item6 = dec.decodeSerializableElement(descriptor, 6, EndpointSerializers, item6)
            seen1 = seen1 or 0b1000000
            item7 = dec.decodeBooleanElement(descriptor, 7)
            seen1 = seen1 or 0b10000000
            item8 = dec.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(EndpointSerializers), item8)
            // Hex literals continue the same scheme: 0x100 is bit 8, up to 0x10000 for bit 16.
            seen1 = seen1 or 0x100
            item9 = dec.decodeNullableSerializableElement(descriptor, 9, EndpointSerializers, item9)
            seen1 = seen1 or 0x200
            item10 = dec.decodeNullableSerializableElement(descriptor, 10, JreInfoSerializer, item10)
            seen1 = seen1 or 0x400
            item11 = dec.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Tag.serializer()), item11)
            seen1 = seen1 or 0x800
            item12 = dec.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, item12)
            seen1 = seen1 or 0x1000
            item13 = dec.decodeNullableSerializableElement(descriptor, 13, StringSerializer, item13)
            seen1 = seen1 or 0x2000
            item14 = dec.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), item14)
            seen1 = seen1 or 0x4000
            item15 = dec.decodeNullableSerializableElement(descriptor, 15, StringSerializer, item15)
            seen1 = seen1 or 0x8000
            item16 = dec.decodeNullableSerializableElement(descriptor, 16, BooleanSerializer, item16)
            seen1 = seen1 or 0x10000
        } else {
            while (!readAll) {
                // Runs until DECODE_DONE. An element seen twice is decoded again with the earlier
                // value passed in, and its bit simply stays set; any index outside 0 to 16 throws
                // UnknownFieldException.
                when (val inx = dec.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> readAll = true
                    0 -> {
                        item0 = dec.decodeStringElement(descriptor, 0)
                        seen1 = seen1 or 1
                    }

                    1 -> {
                        item1 = dec.decodeStringElement(descriptor, 1)
                        seen1 = seen1 or 0b10
                    }

                    2 -> {
                        item2 = dec.decodeSerializableElement(descriptor, 2, FileReference.serializer(), item2)
                        seen1 = seen1 or 0b100
                    }

                    3 -> {
                        item3 = dec.decodeNullableSerializableElement(descriptor, 3, StringSerializer, item3)
                        seen1 = seen1 or 0b1000
                    }

                    4 -> {
                        item4 = dec.decodeNullableSerializableElement(descriptor, 4, StringSerializer, item4)
                        seen1 = seen1 or 0b10000
                    }

                    5 -> {
                        item5 = dec.decodeSerializableElement(descriptor, 5, EndpointSerializers, item5)
                        seen1 = seen1 or 0b100000
                    }

                    6 -> {
                        item6 = dec.decodeSerializableElement(descriptor, 6, EndpointSerializers, item6)
                        seen1 = seen1 or 0b1000000
                    }

                    7 -> {
                        item7 = dec.decodeBooleanElement(descriptor, 7)
                        seen1 = seen1 or 0b10000000
                    }

                    8 -> {
                        item8 = dec.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(EndpointSerializers), item8)
                        seen1 = seen1 or 0x100
                    }

                    9 -> {
                        item9 = dec.decodeNullableSerializableElement(descriptor, 9, EndpointSerializers, item9)
                        seen1 = seen1 or 0x200
                    }

                    10 -> {
                        item10 = dec.decodeNullableSerializableElement(descriptor, 10, JreInfoSerializer, item10)
                        seen1 = seen1 or 0x400
                    }

                    11 -> {
                        item11 = dec.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Tag.serializer()), item11)
                        seen1 = seen1 or 0x800
                    }

                    12 -> {
                        item12 = dec.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, item12)
                        seen1 = seen1 or 0x1000
                    }

                    13 -> {
                        item13 = dec.decodeNullableSerializableElement(descriptor, 13, StringSerializer, item13)
                        seen1 = seen1 or 0x2000
                    }

                    14 -> {
                        item14 = dec.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), item14)
                        seen1 = seen1 or 0x4000
                    }

                    15 -> {
                        item15 = dec.decodeNullableSerializableElement(descriptor, 15, StringSerializer, item15)
                        seen1 = seen1 or 0x8000
                    }

                    16 -> {
                        item16 = dec.decodeNullableSerializableElement(descriptor, 16, BooleanSerializer, item16)
                        seen1 = seen1 or 0x10000
                    }

                    else -> throw UnknownFieldException(inx)
                }
            }
        }
        // Reached on both paths after the last element and before the object is constructed.
        dec.endStructure(descriptor)
        // the seen mask lets the constructor report missing required fields
        return SessionDescriptor(seen1, item0, item1, item2, item3, item4,
                item5, item6, item7,
                item8, item9, item10, item11, item12, item13, item14, item15, item16, null)
    }

    /**
     * Opens the structure, lets SessionDescriptor.write emit the elements against this same
     * descriptor so indices match, then closes it.
     */
    override fun serialize(encoder: Encoder, value: SessionDescriptor) {
        val out = encoder.beginStructure(descriptor)
        SessionDescriptor.write(value, out, descriptor)
        out.endStructure(descriptor)
    }

    /**
     * Decrypts and caches the string table entry selected by [slot] and [seed].
     */
    private fun decodeString(slot: Int, lo: Int, seed: Int): String {
        // XOR with seed and 0x46b5 turns slot into an index, and the mask keeps 16 bits; the
        // result must fall inside strings, which has 21 slots.
        val hardenedSlot = (slot xor seed xor 0x46b5) and 0xffff
        // Each entry is decoded at most once; later calls return the cached String.
        if (decodedCache[hardenedSlot] == null) {
            // Throws NullPointerException if the selected slot of strings was never filled.
            val original = strings[hardenedSlot]!!
            val bytes = original.toCharArray()

            // Only the low 8 bits of the first character pick the pad, so padFor always gets 0 to
            // 255.
            val keyFirstByte = bytes[0].code
            val pad = padFor(keyFirstByte and 255)
            // Key derivation example: if xorKey1's low byte is 5 and pad is 12, then 5 - 12 = -7
            // and adding 256 gives 249; the same wrap applies to the second byte.
            val xorKey1 = (lo xor seed)
            var decryptIndex1 = (xorKey1 and 0xff) - pad
            if (decryptIndex1 < 0) decryptIndex1 += 256
            var decryptIndex2 = ((xorKey1 and 0xffff) ushr 8) - pad
            if (decryptIndex2 < 0) decryptIndex2 += 256
            // Even and odd positions use separate key streams, each started from one byte of
            // xorKey1.
            for ((i, char) in bytes.withIndex()) {
                if (i % 2 == 0) {
                    bytes[i] = char.code.xor(decryptIndex1).toChar()
                    // The key rotates right by three within a byte, then mixes in the just-decoded
                    // character; e.g. 1 rotates to 32, so an output char 0x41 gives 32 xor 0x41 =
                    // 0x61.
                    decryptIndex1 = ((decryptIndex1 ushr 3) or (decryptIndex1 shl 5)).xor(bytes[i].code) and 0xff
                } else {
                    bytes[i] = char.code.xor(decryptIndex2).toChar()
                    decryptIndex2 = ((decryptIndex2 ushr 3) or (decryptIndex2 shl 5)).xor(bytes[i].code) and 0xff
                }
            }
            // Decoding works on a copy from toCharArray, so strings keeps its encoded entry.
            decodedCache[hardenedSlot] = String(bytes).intern()
        }
        return decodedCache[hardenedSlot]!!
    }

    // Position mask used while decrypting the string table.
    private fun mask(i: Int): Int {
        // Example: position 9 gives 9 % 7 = 2. The else branch is taken only for negative i, which
        // the init loop never passes.
        return when (i % 7) {
            0 -> 0x6d
            1 -> 0x09
            2 -> 0x68
            3 -> 0x25
            4 -> 0x17
            5 -> 0x10
            6 -> 0x42
            else -> 0x42
        }
    }

    // Substitution table for the first character of an encrypted entry.
    private fun padFor(index: Int): Int {
        // Covers indices 0 to 254 explicitly; 255, the only other value decodeString can pass,
        // falls to else.
        return when (index) {
            0 -> 240
            1 -> 12
            2 -> 61
            3 -> 209
            4 -> 13
            5 -> 2
            6 -> 9
            7 -> 231
            8 -> 125
            9 -> 199
            10 -> 56
            11 -> 24
            12 -> 74
            13 -> 198
            14 -> 94
            15 -> 255
            16 -> 118
            17 -> 172
            18 -> 219
            19 -> 168
            20 -> 155
            21 -> 203
            22 -> 165
            23 -> 66
            24 -> 108
            25 -> 55
            26 -> 88
            27 -> 160
            28 -> 205
            29 -> 78
            30 -> 248
            31 -> 110
            32 -> 27
            33 -> 178
            34 -> 65
            35 -> 139
            36 -> 60
            37 -> 228
            38 -> 28
            39 -> 72
            40 -> 62
            41 -> 216
            42 -> 226
            43 -> 251
            44 -> 132
            45 -> 186
            46 -> 222
            47 -> 23
            48 -> 195
            49 -> 241
            50 -> 68
            51 -> 71
            52 -> 149
            53 -> 97
            54 -> 15
            55 -> 214
            56 -> 213
            57 -> 129
            58 -> 127
            59 -> 190
            60 -> 49
            61 -> 130
            62 -> 3
            63 -> 131
            64 -> 157
            65 -> 230
            66 -> 76
            67 -> 151
            68 -> 30
            69 -> 249
            70 -> 18
            71 -> 170
            72 -> 243
            73 -> 115
            74 -> 146
            75 -> 77
            76 -> 201
            77 -> 54
            78 -> 227
            79 -> 32
            80 -> 8
            81 -> 225
            82 -> 69
            83 -> 31
            84 -> 204
            85 -> 188
            86 -> 80
            87 -> 114
            88 -> 184
            89 -> 185
            90 -> 202
            91 -> 252
            92 -> 220
            93 -> 142
            94 -> 254
            95 -> 224
            96 -> 138
            97 -> 46
            98 -> 174
            99 -> 234
            100 -> 215
            101 -> 40
            102 -> 166
            103 -> 253
            104 -> 120
            105 -> 42
            106 -> 17
            107 -> 26
            108 -> 171
            109 -> 135
            110 -> 167
            111 -> 98
            112 -> 11
            113 -> 237
            114 -> 140
            115 -> 119
            116 -> 136
            117 -> 41
            118 -> 35
            119 -> 200
            120 -> 163
            121 -> 48
            122 -> 37
            123 -> 194
            124 -> 223
            125 -> 217
            126 -> 148
            127 -> 70
            128 -> 103
            129 -> 134
            130 -> 156
            131 -> 52
            132 -> 101
            133 -> 113
            134 -> 179
            135 -> 187
            136 -> 123
            137 -> 102
            138 -> 96
            139 -> 64
            140 -> 164
            141 -> 19
            142 -> 4
            143 -> 189
            144 -> 250
            145 -> 153
            146 -> 144
            147 -> 193
            148 -> 21
            149 -> 126
            150 -> 229
            151 -> 5
            152 -> 235
            153 -> 238
            154 -> 87
            155 -> 43
            156 -> 84
            157 -> 20
            158 -> 25
            159 -> 90
            160 -> 99
            161 -> 154
            162 -> 181
            163 -> 29
            164 -> 180
            165 -> 175
            166 -> 85
            167 -> 239
            168 -> 14
            169 -> 206
            170 -> 39
            171 -> 221
            172 -> 137
            173 -> 16
            174 -> 104
            175 -> 177
            176 -> 143
            177 -> 6
            178 -> 109
            179 -> 58
            180 -> 244
            181 -> 191
            182 -> 106
            183 -> 145
            184 -> 196
            185 -> 141
            186 -> 147
            187 -> 36
            188 -> 242
            189 -> 75
            190 -> 121
            191 -> 232
            192 -> 45
            193 -> 247
            194 -> 92
            195 -> 173
            196 -> 182
            197 -> 22
            198 -> 86
            199 -> 158
            200 -> 207
            201 -> 112
            202 -> 208
            203 -> 169
            204 -> 105
            205 -> 33
            206 -> 7
            207 -> 128
            208 -> 236
            209 -> 233
            210 -> 245
            211 -> 89
            212 -> 176
            213 -> 47
            214 -> 81
            215 -> 93
            216 -> 116
            217 -> 100
            218 -> 82
            219 -> 79
            220 -> 152
            221 -> 34
            222 -> 57
            223 -> 63
            224 -> 133
            225 -> 107
            226 -> 73
            227 -> 218
            228 -> 150
            229 -> 197
            230 -> 59
            231 -> 192
            232 -> 122
            233 -> 10
            234 -> 124
            235 -> 212
            236 -> 246
            237 -> 53
            238 -> 0
            239 -> 51
            240 -> 117
            241 -> 67
            242 -> 111
            243 -> 91
            244 -> 50
            245 -> 162
            246 -> 211
            247 -> 95
            248 -> 183
            249 -> 83
            250 -> 159
            251 -> 210
            252 -> 1
            253 -> 44
            254 -> 161
            else -> 38
        }
    }
}
