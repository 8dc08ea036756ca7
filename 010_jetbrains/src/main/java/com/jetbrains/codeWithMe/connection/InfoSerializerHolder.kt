/*
 * Serializes and deserializes ConnectionInfo2 with kotlinx.serialization as a structure of 17
 * indexed elements. The descriptor is built when the object initializes, and it takes its serial
 * name and element names from decodeString, which decrypts entries of the table that unpackStrings
 * builds and caches each result. serialize passes element writing to ConnectionInfo2.write.
 * deserialize reads elements either in fixed order or by index, records which ones arrived in a
 * bitmask, and passes that mask with the values to the ConnectionInfo2 constructor.
 * childSerializers lists the element serializers in the same index order that the descriptor and
 * deserialize use.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.connection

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

// serializer for ConnectionInfo2
object InfoSerializerHolder: GeneratedSerializer<ConnectionInfo2> {
    //class된 string을 decode하기 위한 magic code
    //descriptor보다 먼저 초기화되어야 함
    private val key = 107305233184650L
    /**
     * Kotlin initializes object properties from top to bottom, so this table must be filled before
     * descriptor runs; decodeString dereferences strings[ii] with !!, and would fail during object
     * initialization if descriptor were declared above it.
     */
    private val strings: Array<String?> = unpackStrings()
    /**
     * Holds one decoded string per table slot, 21 in all, which matches the size unpackStrings
     * allocates. It must also be declared above descriptor, because decodeString reads and writes
     * it.
     */
    private val decodedCache = arrayOfNulls<String>(21)
    /**
     * The arguments are the decoded serial name, this object as the generated serializer, and an
     * element count of 17. Each addElement call below takes the next index, from 0 to 16. Its
     * boolean argument is isOptional.
     */
    override val descriptor: SerialDescriptor =
            PluginGeneratedSerialDescriptor(decodeString(-229765710 + 21561, 229765710 - 8910), this, 17).apply {
                // Elements 0, 1, 2, 5 and 6 are added with isOptional false. Every other element
                // is optional, which matches the defaults deserialize leaves in place when an
                // element is absent.
                addElement(decodeString(-229765710 + 21562, -229765710 + 2934), false)
                addElement(decodeString(-229765710 + 21563, 229765710 - 1255), false)
                addElement(decodeString(-229765710 + 21564, 229765710 + 1537), false)
                addElement(decodeString(-229765710 + 21565, 229765710 - 248), true)
                addElement(decodeString(-229765710 + 21550, -229765710 - 2531), true)
                addElement(decodeString(-229765710 + 21551, -229765710 + 17795), false)
                addElement(decodeString(-229765710 + 21552, -229765710 + 15746), false)
                addElement(decodeString(-229765710 + 21553, -229765710 - 1135), true)
                addElement(decodeString(-229765710 + 21554, 229765710 - 399), true)
                addElement(decodeString(-229765710 + 21555, -229765710 + 19893), true)
                addElement(decodeString(-229765710 + 21556, -229765710 + 28186), true)
                addElement(decodeString(-229765710 + 21557, 229765710 - 10667), true)
                addElement(decodeString(-229765710 + 21574, -229765710 + 5044), true)
                addElement(decodeString(-229765710 + 21575, 229765710 - 11346), true)
                addElement(decodeString(-229765710 + 21576, -229765710 + 744), true)
                addElement(decodeString(-229765710 + 21577, 229765710 - 665), true)
                addElement(decodeString(-229765710 + 21578, 229765710 - 7059), true)
            }
    /**
     * Opens a composite encoder for this descriptor and closes it after ConnectionInfo2.write has
     * emitted the elements, so the write stays inside one structure.
     */
    override fun serialize(encoder: Encoder, value: ConnectionInfo2) {
        val composite = encoder.beginStructure(descriptor)
        ConnectionInfo2.write(value, composite, descriptor)
        composite.endStructure(descriptor)
    }
    /**
     * Returns the ConnectionInfo2 built from whatever elements the decoder supplies. Elements that
     * are absent keep the initial values below: null for most, and false for headless.
     */
    override fun deserialize(decoder: Decoder) = run {
        val cDecoder = decoder.beginStructure(descriptor)
        // Bit i is set when element i has been decoded. For example, if only elements 0 and 2
        // arrive, the result is 0x1 or 0x4 = 0x5.
        var seen = 0
        var version: String? = null
        var host: String? = null
        var role: Role? = null
        var token: String? = null
        var sessionId: String? = null
        var launcher: ArtifactRef? = null
        var backend: ArtifactRef? = null
        // This is the only primitive non-null local, because element 7 is read with
        // decodeBooleanElement and never with a nullable serializer.
        var headless = false
        var plugins: List<ArtifactRef>? = null
        var jdk: ArtifactRef? = null
        var checksums: Checksums? = null
        var permissions: Set<Permission>? = null
        var nightOrLts: Boolean? = null
        var nameAndVersion: String? = null
        var jreProperties: Map<String,String>? = null
        var customPluginRepo: String? = null
        var supportedCommunication: Boolean? = null
        // When the format reports sequential decoding, all 17 elements are read in index order
        // without asking for indices, and the mask is then set to 0x1ffff, which is 17 one-bits.
        if (cDecoder.decodeSequentially()) {
            version = cDecoder.decodeStringElement(descriptor, 0)
            host = cDecoder.decodeStringElement(descriptor, 1)
            // The current local is passed as the previous value. Here it is still null, but in the
            // index loop a repeated index hands the earlier result to the serializer.
            role = cDecoder.decodeSerializableElement(descriptor, 2, Role.serializer(), role)
            token = cDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, token)
            sessionId = cDecoder.decodeNullableSerializableElement(descriptor, 4, StringSerializer, sessionId)
            launcher = cDecoder.decodeSerializableElement(descriptor, 5, ArtifactRefSerializer, launcher)
            backend = cDecoder.decodeSerializableElement(descriptor, 6, ArtifactRefSerializer, backend)
            headless = cDecoder.decodeBooleanElement(descriptor, 7)
            plugins = cDecoder.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(ArtifactRefSerializer), plugins)
            jdk = cDecoder.decodeNullableSerializableElement(descriptor, 9, ArtifactRefSerializer, jdk)
            checksums = cDecoder.decodeNullableSerializableElement(descriptor, 10, ChecksumsSerializer, checksums)
            permissions = cDecoder.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Permission.serializer()), permissions)
            nightOrLts = cDecoder.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, nightOrLts)
            nameAndVersion = cDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, nameAndVersion)
            jreProperties = cDecoder.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), jreProperties)
            customPluginRepo = cDecoder.decodeNullableSerializableElement(descriptor, 15, StringSerializer, customPluginRepo)
            supportedCommunication = cDecoder.decodeNullableSerializableElement(descriptor, 16, BooleanSerializer, supportedCommunication)
            // every element was read
            seen = 0x1ffff
        } else {
            // Asks the decoder for the next element index until it returns DECODE_DONE. Indices
            // may come in any order and may be missing, and each one ORs its own bit into seen.
            loop@while (true) {
                when (val index = cDecoder.decodeElementIndex(descriptor)) {
                    CompositeDecoder.DECODE_DONE -> break@loop
                    // The mask for index n is 1 shl n. For example, index 4 gives 0x10 and index
                    // 16 gives 0x10000, which matches the branches below.
                    0 -> { version = cDecoder.decodeStringElement(descriptor, 0); seen = seen or 0x1 }
                    1 -> { host = cDecoder.decodeStringElement(descriptor, 1); seen = seen or 0x2 }
                    2 -> { role = cDecoder.decodeSerializableElement(descriptor, 2, Role.serializer(), role); seen = seen or 0x4 }
                    3 -> { token = cDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, token); seen = seen or 0x8 }
                    4 -> { sessionId = cDecoder.decodeNullableSerializableElement(descriptor, 4, StringSerializer, sessionId); seen = seen or 0x10 }
                    5 -> { launcher = cDecoder.decodeSerializableElement(descriptor, 5, ArtifactRefSerializer, launcher); seen = seen or 0x20 }
                    6 -> { backend = cDecoder.decodeSerializableElement(descriptor, 6, ArtifactRefSerializer, backend); seen = seen or 0x40 }
                    7 -> { headless = cDecoder.decodeBooleanElement(descriptor, 7); seen = seen or 0x80 }
                    8 -> { plugins = cDecoder.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(ArtifactRefSerializer), plugins); seen = seen or 0x100 }
                    9 -> { jdk = cDecoder.decodeNullableSerializableElement(descriptor, 9, ArtifactRefSerializer, jdk); seen = seen or 0x200 }
                    10 -> { checksums = cDecoder.decodeNullableSerializableElement(descriptor, 10, ChecksumsSerializer, checksums); seen = seen or 0x400 }
                    11 -> { permissions = cDecoder.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Permission.serializer()), permissions); seen = seen or 0x800 }
                    12 -> { nightOrLts = cDecoder.decodeNullableSerializableElement(descriptor, 12, BooleanSerializer, nightOrLts); seen = seen or 0x1000 }
                    13 -> { nameAndVersion = cDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, nameAndVersion); seen = seen or 0x2000 }
                    14 -> { jreProperties = cDecoder.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(StringSerializer, StringSerializer), jreProperties); seen = seen or 0x4000 }
                    15 -> { customPluginRepo = cDecoder.decodeNullableSerializableElement(descriptor, 15, StringSerializer, customPluginRepo); seen = seen or 0x8000 }
                    16 -> { supportedCommunication = cDecoder.decodeNullableSerializableElement(descriptor, 16, BooleanSerializer, supportedCommunication); seen = seen or 0x10000 }
                    else -> throw UnknownFieldException(index)
                }
            }
        }
        // The structure has to be closed before the object is built, so that the decoder finishes
        // consuming this structure even when elements were skipped.
        cDecoder.endStructure(descriptor)
        // The mask goes first and the decoded values follow in descriptor order. A final null is
        // passed as the last argument.
        ConnectionInfo2(seen, version, host, role, token, sessionId, launcher, backend, headless, plugins, jdk, checksums, permissions, nightOrLts, nameAndVersion, jreProperties, customPluginRepo, supportedCommunication, null)
    }
    /**
     * The order must match the element indices. The entries made nullable are exactly those that
     * deserialize reads with decodeNullableSerializableElement, and the non-null entries are
     * elements 0, 1, 2, 5, 6 and 7.
     */
    override fun childSerializers(): Array<KSerializer<*>> {
        return arrayOf<KSerializer<*>>(StringSerializer, StringSerializer, Role.serializer(), StringSerializer.nullable, StringSerializer.nullable, ArtifactRefSerializer, ArtifactRefSerializer, BooleanSerializer, ArrayListSerializer(ArtifactRefSerializer).nullable, ArtifactRefSerializer.nullable, ChecksumsSerializer.nullable, LinkedHashSetSerializer(Permission.serializer()).nullable, BooleanSerializer.nullable, StringSerializer.nullable, LinkedHashMapSerializer(StringSerializer, StringSerializer).nullable, StringSerializer.nullable, BooleanSerializer.nullable)
    }
    // 길이가 앞에 붙은 조각들로 된 두 문자열에서 암호화된 문자열 테이블을 푼다
    private fun unpackStrings(): Array<String?> {
        // Has the same size as decodedCache, and decodeString indexes both arrays with the same
        // slot.
        val result = arrayOfNulls<String>(21)
        var count = 0
        var packed = ""
        var length = packed.length
        // Gives the length of the first chunk of the first packed string. After each chunk, the
        // length of the next one is taken from the character that follows it.
        var chunkLength = 7
        var position = -1
        // Each character is XORed with this key combined with a mask that depends on the
        // character's position in the chunk. The second packed string uses a different starting
        // key and a different first chunk length.
        var xorKey = 53
        var secondPart = false
        while (true) {
            position++
            val chars = packed.substring(position, position + chunkLength).toCharArray()
            var j = 0
            do {
                // The mask cycles with period 7 over the position inside the chunk, and it
                // restarts at each chunk because j starts again at 0.
                val mask = when (j % 7) {
                    0 -> 127
                    1 -> 82
                    2 -> 117
                    3 -> 77
                    4 -> 70
                    5 -> 111
                    else -> 62
                }
                // XOR with the same value undoes itself, so this step restores each character in
                // place.
                chars[j] = (chars[j].code xor (xorKey xor mask)).toChar()
                j++
            } while (j < chars.size)
            // The slots fill in the order the chunks appear, across both packed strings, and count
            // keeps running from one string to the next.
            result[count++] = String(chars).intern()
            // Skips past the chunk. If characters remain, the character at the new position is
            // read as the next chunk length, and the loop's position++ then steps over that length
            // character.
            position += chunkLength
            if (position < length) {
                chunkLength = packed[position].code
                continue
            }
            // The loop stops after the second string is exhausted, and it switches to the second
            // string only once.
            if (secondPart) break
            // Resets the cursor state for the second packed string. position goes back to -1 so
            // that the next position++ starts at 0.
            packed = ""
            length = packed.length
            chunkLength = 10
            position = -1
            xorKey = 127
            secondPart = true
        }
        return result
    }
    /**
     * Maps index to a table slot and decodes that slot once. magic matters only on the first call
     * for a slot, because later calls return the cached string whatever magic they pass.
     */
    private fun decodeString(index: Int, magic: Int): String {
        // The result must fall in 0 to 20, or the array accesses below throw. The descriptor's
        // calls differ only in their index term, so each one selects its own slot.
        val ii = (index xor key.toInt() xor 0x1662) and 0xffff
        // A slot is decoded only while its cache entry is null. The check and the write are not
        // synchronized.
        if (decodedCache[ii]==null) {
            var toDecode = strings[ii]!!.toCharArray()
            // The low byte of the first character selects an offset from a table of 256 entries,
            // and the offset is subtracted from both starting stream bytes below.
            val offset = when (toDecode[0].code and 0xff) {
                0 -> 38
                1 -> 86
                2 -> 197
                3 -> 163
                4 -> 130
                5 -> 9
                6 -> 140
                7 -> 101
                8 -> 167
                9 -> 128
                10 -> 210
                11 -> 133
                12 -> 8
                13 -> 136
                14 -> 96
                15 -> 221
                16 -> 59
                17 -> 205
                18 -> 35
                19 -> 160
                20 -> 172
                21 -> 118
                22 -> 157
                23 -> 147
                24 -> 212
                25 -> 36
                26 -> 108
                27 -> 129
                28 -> 252
                29 -> 84
                30 -> 168
                31 -> 120
                32 -> 184
                33 -> 2
                34 -> 80
                35 -> 192
                36 -> 200
                37 -> 104
                38 -> 190
                39 -> 109
                40 -> 107
                41 -> 119
                42 -> 52
                43 -> 51
                44 -> 7
                45 -> 28
                46 -> 56
                47 -> 131
                48 -> 251
                49 -> 16
                50 -> 126
                51 -> 158
                52 -> 224
                53 -> 19
                54 -> 214
                55 -> 241
                56 -> 41
                57 -> 176
                58 -> 85
                59 -> 81
                60 -> 13
                61 -> 75
                62 -> 226
                63 -> 27
                64 -> 185
                65 -> 49
                66 -> 217
                67 -> 148
                68 -> 34
                69 -> 255
                70 -> 40
                71 -> 189
                72 -> 99
                73 -> 179
                74 -> 82
                75 -> 231
                76 -> 164
                77 -> 14
                78 -> 48
                79 -> 156
                80 -> 117
                81 -> 242
                82 -> 100
                83 -> 206
                84 -> 78
                85 -> 180
                86 -> 87
                87 -> 98
                88 -> 196
                89 -> 232
                90 -> 90
                91 -> 170
                92 -> 114
                93 -> 230
                94 -> 18
                95 -> 203
                96 -> 213
                97 -> 42
                98 -> 159
                99 -> 47
                100 -> 173
                101 -> 149
                102 -> 4
                103 -> 161
                104 -> 132
                105 -> 10
                106 -> 247
                107 -> 135
                108 -> 228
                109 -> 64
                110 -> 89
                111 -> 29
                112 -> 33
                113 -> 248
                114 -> 15
                115 -> 32
                116 -> 245
                117 -> 79
                118 -> 21
                119 -> 44
                120 -> 198
                121 -> 112
                122 -> 88
                123 -> 30
                124 -> 177
                125 -> 77
                126 -> 23
                127 -> 37
                128 -> 186
                129 -> 191
                130 -> 110
                131 -> 53
                132 -> 124
                133 -> 199
                134 -> 250
                135 -> 138
                136 -> 55
                137 -> 166
                138 -> 220
                139 -> 144
                140 -> 150
                141 -> 65
                142 -> 45
                143 -> 207
                144 -> 169
                145 -> 244
                146 -> 165
                147 -> 233
                148 -> 201
                149 -> 12
                150 -> 254
                151 -> 25
                152 -> 155
                153 -> 22
                154 -> 235
                155 -> 215
                156 -> 97
                157 -> 178
                158 -> 211
                159 -> 11
                160 -> 125
                161 -> 249
                162 -> 183
                163 -> 95
                164 -> 253
                165 -> 236
                166 -> 66
                167 -> 162
                168 -> 188
                169 -> 154
                170 -> 202
                171 -> 237
                172 -> 223
                173 -> 74
                174 -> 106
                175 -> 153
                176 -> 175
                177 -> 92
                178 -> 58
                179 -> 234
                180 -> 63
                181 -> 43
                182 -> 122
                183 -> 181
                184 -> 61
                185 -> 187
                186 -> 5
                187 -> 50
                188 -> 182
                189 -> 123
                190 -> 246
                191 -> 239
                192 -> 69
                193 -> 1
                194 -> 3
                195 -> 141
                196 -> 142
                197 -> 218
                198 -> 139
                199 -> 151
                200 -> 46
                201 -> 116
                202 -> 227
                203 -> 209
                204 -> 111
                205 -> 174
                206 -> 240
                207 -> 121
                208 -> 171
                209 -> 73
                210 -> 238
                211 -> 195
                212 -> 76
                213 -> 225
                214 -> 67
                215 -> 20
                216 -> 72
                217 -> 6
                218 -> 24
                219 -> 26
                220 -> 194
                221 -> 83
                222 -> 113
                223 -> 229
                224 -> 204
                225 -> 152
                226 -> 102
                227 -> 127
                228 -> 137
                229 -> 216
                230 -> 31
                231 -> 68
                232 -> 145
                233 -> 93
                234 -> 103
                235 -> 143
                236 -> 0
                237 -> 193
                238 -> 70
                239 -> 54
                240 -> 105
                241 -> 208
                242 -> 91
                243 -> 17
                244 -> 62
                245 -> 57
                246 -> 71
                247 -> 219
                248 -> 243
                249 -> 94
                250 -> 115
                251 -> 134
                252 -> 60
                253 -> 146
                254 -> 222
                else -> 39
            }
            // The low byte and the second byte of this value seed the two streams, one for even
            // positions and one for odd positions.
            val mixed = magic xor key.toInt()
            // The subtraction is wrapped into 0 to 255. For example, a low byte of 10 with an
            // offset of 38 gives -28, and adding 256 gives 228.
            var decoderIndex = (mixed and 0xff) - offset
            if (decoderIndex<0) decoderIndex+=256
            var decoderIndex2 = ((mixed and 0xffff) ushr 8) - offset
            if (decoderIndex2<0) decoderIndex2+=256
            // Even and odd positions use independent streams. Each character is XORed with its
            // stream's current byte, and the stream then changes based on the character just
            // decoded.
            for (i in toDecode.indices) {
                if (i%2==0) {
                    toDecode[i] = (toDecode[i].code.xor(decoderIndex)).toChar()
                    // Together with the mask below, this rotates the 8-bit value right by 3. For
                    // example, 0x09 becomes 0x01 or 0x120, which is 0x121, and after the XOR and
                    // the and 0xff only the rotated byte combined with the character remains.
                    decoderIndex = ((decoderIndex ushr 3) or (decoderIndex shl 5))
                    decoderIndex = decoderIndex xor toDecode[i].code
                    decoderIndex = decoderIndex and 0xff
                } else {
                    // This is the same rotate-and-mix step as the even branch, but it updates the
                    // second stream, so the odd characters never affect the even ones.
                    toDecode[i] = (toDecode[i].code.xor(decoderIndex2)).toChar()
                    decoderIndex2 = (decoderIndex2 ushr 3) or (decoderIndex2 shl 5)
                    decoderIndex2 = decoderIndex2 xor toDecode[i].code
                    decoderIndex2 = decoderIndex2 and 0xff
                }
            }
            // Stores the interned result so that later lookups of the slot return the same String
            // instance.
            decodedCache[ii] = String(toDecode).intern()
        }
        // The cache entry is non-null here, because it was either already filled or filled just
        // above.
        return decodedCache[ii]!!
    }
}
