/*
 * Converts SessionConfig to and from kotlinx.serialization's structured encoders and describes it
 * as fifteen indexed elements. The element names and the serial name are unpacked from stored text
 * when the object initialises. The init block fills packed first, then builds the descriptor
 * through reveal, which unmasks each slot once into cache. childSerializers, deserialize and the
 * companion's write must all follow the descriptor's element order. Decoding first calls a
 * dynamically linked guard through a CallSite, and the guard's result steers how elements are
 * read; CallSiteLinkage keeps one linked result or linkage error per slot in a shared atomic
 * array.
 */
@file:OptIn(InternalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.certificates

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor
import kotlinx.serialization.internal.StringSerializer

/**
 * Singleton whose packed, cache and descriptor are set once in init; every reveal call made there
 * reads packed, so packed has to be assigned before the descriptor is built.
 */
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object SessionConfigSerializer: GeneratedSerializer<SessionConfig> {
    /**
     * Holds strings that unpack has unmasked but reveal has not yet decoded, one per slot,
     * addressed by the index that reveal computes.
     */
    private val packed: Array<String?>
    /**
     * Holds the decoded string for each packed slot, filled lazily by reveal; a null entry means
     * that slot has not been decoded yet.
     */
    private val cache: Array<String?>
    override val descriptor: SerialDescriptor

    init {
        // Both unpack calls write into this one 19-slot array, so their combined segment count
        // must fit in it.
        val unpacked = arrayOfNulls<String>(19)
        val count = unpack("", 7, 2, unpacked, 0)
        // Starts at the slot the first call returned, so the second batch follows the first
        // without overwriting it.
        unpack("", 12, 85, unpacked, count)
        packed = unpacked
        cache = arrayOfNulls(19)
        // Only the low 32 bits reach reveal, through toInt, and the same truncated value is used
        // for every element name below.
        val key = 12428018666141L
        // The 15 is the element count; the fifteen addElement calls below must match it, and their
        // order fixes the indices 0 to 14 used by childSerializers, deserialize and write.
        descriptor = PluginGeneratedSerialDescriptor(reveal(-1616689520, 1616687115, key.toInt()), this, 15).also {
            // The boolean marks an element optional: indices 2, 3, 8, 10, 11, 13 and 14 are
            // optional and the rest are required.
            it.addElement(reveal(-1616689513, -1616687806, key.toInt()), false)
            it.addElement(reveal(-1616689514, 1616703884, key.toInt()), false)
            it.addElement(reveal(-1616689515, 1616684220, key.toInt()), true)
            it.addElement(reveal(-1616689516, 1616697929, key.toInt()), true)
            it.addElement(reveal(-1616689509, -1616680059, key.toInt()), false)
            it.addElement(reveal(-1616689510, -1616693849, key.toInt()), false)
            it.addElement(reveal(-1616689511, -1616699041, key.toInt()), false)
            it.addElement(reveal(-1616689512, -1616690927, key.toInt()), false)
            it.addElement(reveal(-1616689505, 1616678427, key.toInt()), true)
            it.addElement(reveal(-1616689506, -1616692059, key.toInt()), false)
            it.addElement(reveal(-1616689507, 1616675614, key.toInt()), true)
            it.addElement(reveal(-1616689508, 1616704815, key.toInt()), true)
            it.addElement(reveal(-1616689533, 1616704795, key.toInt()), false)
            it.addElement(reveal(-1616689534, 1616705163, key.toInt()), true)
            it.addElement(reveal(-1616689535, 1616680948, key.toInt()), true)
        }
    }

    /**
     * Position i serves element i: the nullable wrappers sit at the optional string, ServerInfo
     * and Credentials slots, the list at 9 and the Tag set at 12. These positions have to stay in
     * step with the element-specific decode calls in deserialize.
     */
    override fun childSerializers(): Array<KSerializer<*>> = arrayOf(StringSerializer, StringSerializer, StringSerializer.nullable, StringSerializer.nullable, StringSerializer, StringSerializer, StringSerializer, StringSerializer, ServerInfoSerializer.nullable, ArrayListSerializer(StringSerializer), StringSerializer.nullable, CredentialsSerializer.nullable, LinkedHashSetSerializer(Tag.`Companion`.serializer()), StringSerializer.nullable, StringSerializer.nullable)

    override fun deserialize(decoder: Decoder): SessionConfig {
        // Passed unchanged as the second long to linkedGuard and to both relay calls.
        val key = 140367814071530L
        val descriptor = descriptor
        var readMore = true
        // Bit i is set when element i is decoded; for example, reading only elements 0, 1 and 4
        // gives 1 or 2 or 16 = 19, and reading all fifteen gives 32767.
        var seen = 0
        // Each slot starts as null, so the first decodeNullableSerializableElement or
        // decodeSerializableElement call for an element receives null as its previous value.
        var first: String? = null
        var second: String? = null
        var third: String? = null
        var fourth: String? = null
        var fifth: String? = null
        var sixth: String? = null
        var seventh: String? = null
        var eighth: String? = null
        var serverInfo: ServerInfo? = null
        var items: List<String>? = null
        var eleventh: String? = null
        var credentials: Credentials? = null
        var tags: Set<Tag>? = null
        var fourteenth: String? = null
        var fifteenth: String? = null
        // Called before beginStructure; deserialize only checks whether the result is null.
        val guard = linkedGuard(1702302243765317641L, key)
        val compositeDecoder = decoder.beginStructure(descriptor)
        // Without a linked guard the sequential pass runs unconditionally.
        val sequential = try {
            guard == null || compositeDecoder.decodeSequentially()
        } catch (exception: UnknownFieldException) {
            // An UnknownFieldException from decodeSequentially goes to relayProbeFailure. That
            // call's result is thrown and caught straight away, then passed to
            // relayRethrownFailure, whose result is what finally leaves deserialize. An exception
            // of any other type from either relay escapes directly.
            val relayed = try {
                throw relayProbeFailure(exception, 1699611016080605053L, key)
            } catch (rethrown: UnknownFieldException) {
                rethrown
            }
            throw relayRethrownFailure(relayed, 1699611016080605053L, key)
        }
        // Decides whether endStructure runs at the end; only the guard-null branch of the loop
        // clears it.
        var complete = true
        // Reads every element in index order without asking the decoder for indices, so this pass
        // depends on the format supplying all fifteen elements in that order.
        if (sequential) {
            first = compositeDecoder.decodeStringElement(descriptor, 0)
            seen = seen or 1
            second = compositeDecoder.decodeStringElement(descriptor, 1)
            seen = seen or 2
            third = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, StringSerializer, third)
            seen = seen or 4
            fourth = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, fourth)
            seen = seen or 8
            fifth = compositeDecoder.decodeStringElement(descriptor, 4)
            seen = seen or 16
            sixth = compositeDecoder.decodeStringElement(descriptor, 5)
            seen = seen or 32
            seventh = compositeDecoder.decodeStringElement(descriptor, 6)
            seen = seen or 64
            eighth = compositeDecoder.decodeStringElement(descriptor, 7)
            seen = seen or 128
            serverInfo = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ServerInfoSerializer, serverInfo)
            seen = seen or 256
            items = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer(StringSerializer), items)
            seen = seen or 512
            eleventh = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, StringSerializer, eleventh)
            seen = seen or 1024
            credentials = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, CredentialsSerializer, credentials)
            seen = seen or 2048
            tags = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Tag.`Companion`.serializer()), tags)
            seen = seen or 4096
            fourteenth = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, fourteenth)
            seen = seen or 8192
            fifteenth = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, fifteenth)
            seen = seen or 16384
        }
        // When a guard exists, exactly one of the two passes runs. When the guard is null, the
        // sequential pass runs and this loop is entered as well.
        if (!sequential || guard == null) {
            while (readMore) {
                // kotlinx.serialization returns the next element's index, or -1 once the structure
                // has no more elements.
                val index = compositeDecoder.decodeElementIndex(descriptor)
                if (guard == null) {
                    // Leaves without closing the structure.
                    complete = false
                    break
                }
                // A repeated index overwrites the earlier value and passes it in as the previous
                // value; setting the same bit again leaves seen unchanged.
                when (index) {
                    -1 -> {
                        readMore = false
                    }
                    0 -> {
                        first = compositeDecoder.decodeStringElement(descriptor, 0)
                        seen = seen or 1
                    }
                    1 -> {
                        second = compositeDecoder.decodeStringElement(descriptor, 1)
                        seen = seen or 2
                    }
                    2 -> {
                        third = compositeDecoder.decodeNullableSerializableElement(descriptor, 2, StringSerializer, third)
                        seen = seen or 4
                    }
                    3 -> {
                        fourth = compositeDecoder.decodeNullableSerializableElement(descriptor, 3, StringSerializer, fourth)
                        seen = seen or 8
                    }
                    4 -> {
                        fifth = compositeDecoder.decodeStringElement(descriptor, 4)
                        seen = seen or 16
                    }
                    5 -> {
                        sixth = compositeDecoder.decodeStringElement(descriptor, 5)
                        seen = seen or 32
                    }
                    6 -> {
                        seventh = compositeDecoder.decodeStringElement(descriptor, 6)
                        seen = seen or 64
                    }
                    7 -> {
                        eighth = compositeDecoder.decodeStringElement(descriptor, 7)
                        seen = seen or 128
                    }
                    8 -> {
                        serverInfo = compositeDecoder.decodeNullableSerializableElement(descriptor, 8, ServerInfoSerializer, serverInfo)
                        seen = seen or 256
                    }
                    9 -> {
                        items = compositeDecoder.decodeSerializableElement(descriptor, 9, ArrayListSerializer(StringSerializer), items)
                        seen = seen or 512
                    }
                    10 -> {
                        eleventh = compositeDecoder.decodeNullableSerializableElement(descriptor, 10, StringSerializer, eleventh)
                        seen = seen or 1024
                    }
                    11 -> {
                        credentials = compositeDecoder.decodeNullableSerializableElement(descriptor, 11, CredentialsSerializer, credentials)
                        seen = seen or 2048
                    }
                    12 -> {
                        tags = compositeDecoder.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Tag.`Companion`.serializer()), tags)
                        seen = seen or 4096
                    }
                    13 -> {
                        fourteenth = compositeDecoder.decodeNullableSerializableElement(descriptor, 13, StringSerializer, fourteenth)
                        seen = seen or 8192
                    }
                    14 -> {
                        fifteenth = compositeDecoder.decodeNullableSerializableElement(descriptor, 14, StringSerializer, fifteenth)
                        seen = seen or 16384
                    }
                    else -> {
                        // Any index other than -1 and 0 to 14 stops decoding and carries the raw
                        // index in the exception.
                        throw UnknownFieldException(index)
                    }
                }
            }
        }
        if (complete) {
            compositeDecoder.endStructure(descriptor)
        }
        // After seen, the fifteen values follow element index order, so this argument list must
        // change together with the descriptor.
        return SessionConfig(seen, first, second, third, fourth, fifth, sixth, seventh, eighth, serverInfo, items, eleventh, credentials, tags, fourteenth, fifteenth, null)
    }

    override fun serialize(encoder: Encoder, value: SessionConfig) {
        val descriptor = descriptor
        // write must run between beginStructure and endStructure on the same composite encoder,
        // which is why it sits inside also.
        encoder.beginStructure(descriptor).also {
            SessionConfig.`Companion`.write(it, value, descriptor)
            it.endStructure(descriptor)
        }
    }

    private fun unwrap(exception: UnknownFieldException): UnknownFieldException = exception

    /**
     * Keeps the result of the GeneratedSerializer interface default.
     */
    override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()

    /** Splits length-prefixed segments out of [data], unmasks each one and stores it from [start] on. */
    private fun unpack(data: String, firstLength: Int, salt: Int, into: Array<String?>, start: Int): Int {
        // count is the next slot to fill; the returned value is the slot after the last one
        // written, so another call can continue from it.
        var count = start
        var length = firstLength
        var position = 0
        while (true) {
            // Only the first segment's length comes from firstLength; each later segment's length
            // is the char code just before it.
            val chars = data.substring(position, position + length).toCharArray()
            var i = 0
            do {
                // The mask cycles every seven characters, counted from the start of each segment,
                // and is combined with salt before XOR.
                val mask = when (i % 7) {
                    0 -> 123
                    1 -> 110
                    2 -> 43
                    3 -> 94
                    4 -> 38
                    5 -> 49
                    else -> 94
                }
                // XOR undoes itself, so applying the same salt and mask again would restore the
                // stored characters.
                chars[i] = (chars[i].code xor (salt xor mask)).toChar()
                i++
            } while (i < chars.size)
            // Interning makes equal strings from different segments share one instance.
            into[count++] = String(chars).intern()
            position += length
            // Stops once the segments exactly use up data. For example, a first length of 7
            // followed by a length char of 3 uses 7 + 1 + 3 = 11 chars and returns start + 2.
            if (position >= data.length) {
                return count
            }
            length = data[position].code
            position++
        }
    }

    /** Decodes the packed string picked by [selector] and [key] once and caches it. */
    private fun reveal(selector: Int, seed: Int, key: Int): String {
        // Mixes selector, key and 0xc0e and keeps the low 16 bits as the slot index; every
        // descriptor name in init is fetched this way.
        val index = (selector xor key xor 0xc0e) and 0xffff
        // Each slot is decoded at most once per cache entry; later calls return the stored string.
        if (cache[index] == null) {
            val chars = packed[index]!!.toCharArray()
            // The low byte of the slot's first character picks the shift; the else branch covers
            // 255, so every byte value maps to a shift.
            val shift = when (chars[0].code and 0xff) {
                0 -> 238
                1 -> 4
                2 -> 108
                3 -> 72
                4 -> 205
                5 -> 32
                6 -> 47
                7 -> 132
                8 -> 67
                9 -> 255
                10 -> 95
                11 -> 28
                12 -> 80
                13 -> 91
                14 -> 26
                15 -> 242
                16 -> 112
                17 -> 159
                18 -> 79
                19 -> 34
                20 -> 116
                21 -> 104
                22 -> 229
                23 -> 75
                24 -> 44
                25 -> 29
                26 -> 81
                27 -> 12
                28 -> 130
                29 -> 236
                30 -> 89
                31 -> 59
                32 -> 97
                33 -> 248
                34 -> 182
                35 -> 93
                36 -> 135
                37 -> 99
                38 -> 203
                39 -> 160
                40 -> 111
                41 -> 83
                42 -> 42
                43 -> 207
                44 -> 154
                45 -> 6
                46 -> 181
                47 -> 190
                48 -> 105
                49 -> 232
                50 -> 85
                51 -> 141
                52 -> 168
                53 -> 39
                54 -> 8
                55 -> 15
                56 -> 10
                57 -> 90
                58 -> 196
                59 -> 245
                60 -> 252
                61 -> 150
                62 -> 115
                63 -> 173
                64 -> 16
                65 -> 235
                66 -> 183
                67 -> 253
                68 -> 127
                69 -> 201
                70 -> 76
                71 -> 69
                72 -> 251
                73 -> 20
                74 -> 22
                75 -> 178
                76 -> 247
                77 -> 137
                78 -> 78
                79 -> 50
                80 -> 57
                81 -> 204
                82 -> 117
                83 -> 63
                84 -> 239
                85 -> 24
                86 -> 110
                87 -> 68
                88 -> 65
                89 -> 88
                90 -> 208
                91 -> 212
                92 -> 140
                93 -> 170
                94 -> 180
                95 -> 188
                96 -> 216
                97 -> 103
                98 -> 214
                99 -> 36
                100 -> 199
                101 -> 249
                102 -> 122
                103 -> 149
                104 -> 125
                105 -> 133
                106 -> 187
                107 -> 2
                108 -> 144
                109 -> 96
                110 -> 233
                111 -> 61
                112 -> 54
                113 -> 58
                114 -> 164
                115 -> 153
                116 -> 35
                117 -> 237
                118 -> 192
                119 -> 240
                120 -> 0
                121 -> 139
                122 -> 179
                123 -> 221
                124 -> 230
                125 -> 189
                126 -> 121
                127 -> 171
                128 -> 52
                129 -> 33
                130 -> 131
                131 -> 209
                132 -> 49
                133 -> 219
                134 -> 3
                135 -> 87
                136 -> 40
                137 -> 62
                138 -> 41
                139 -> 37
                140 -> 70
                141 -> 166
                142 -> 11
                143 -> 13
                144 -> 23
                145 -> 134
                146 -> 227
                147 -> 195
                148 -> 156
                149 -> 167
                150 -> 145
                151 -> 184
                152 -> 21
                153 -> 38
                154 -> 74
                155 -> 148
                156 -> 241
                157 -> 231
                158 -> 185
                159 -> 243
                160 -> 215
                161 -> 1
                162 -> 17
                163 -> 206
                164 -> 86
                165 -> 142
                166 -> 106
                167 -> 5
                168 -> 198
                169 -> 128
                170 -> 119
                171 -> 220
                172 -> 224
                173 -> 124
                174 -> 123
                175 -> 200
                176 -> 45
                177 -> 48
                178 -> 191
                179 -> 197
                180 -> 228
                181 -> 43
                182 -> 151
                183 -> 66
                184 -> 161
                185 -> 186
                186 -> 146
                187 -> 218
                188 -> 136
                189 -> 165
                190 -> 14
                191 -> 53
                192 -> 176
                193 -> 9
                194 -> 163
                195 -> 172
                196 -> 202
                197 -> 100
                198 -> 18
                199 -> 155
                200 -> 254
                201 -> 73
                202 -> 222
                203 -> 113
                204 -> 213
                205 -> 174
                206 -> 56
                207 -> 55
                208 -> 120
                209 -> 51
                210 -> 138
                211 -> 217
                212 -> 234
                213 -> 193
                214 -> 129
                215 -> 162
                216 -> 7
                217 -> 223
                218 -> 143
                219 -> 101
                220 -> 118
                221 -> 30
                222 -> 250
                223 -> 98
                224 -> 157
                225 -> 147
                226 -> 177
                227 -> 84
                228 -> 109
                229 -> 82
                230 -> 211
                231 -> 71
                232 -> 64
                233 -> 46
                234 -> 194
                235 -> 246
                236 -> 226
                237 -> 94
                238 -> 126
                239 -> 169
                240 -> 107
                241 -> 19
                242 -> 158
                243 -> 210
                244 -> 175
                245 -> 25
                246 -> 102
                247 -> 244
                248 -> 225
                249 -> 31
                250 -> 114
                251 -> 92
                252 -> 77
                253 -> 152
                254 -> 60
                else -> 27
            }
            // seed and key together supply two starting key bytes: the low byte for even positions
            // and the next byte for odd positions.
            val mixed = seed xor key
            // Subtracting the shift can go negative, and adding 256 wraps it back into 0 to 255;
            // for example, a low byte of 10 with shift 20 gives -10 and then 246.
            var even = (mixed and 0xff) - shift
            if (even < 0) {
                even += 256
            }
            var odd = ((mixed and 0xffff) ushr 8) - shift
            if (odd < 0) {
                odd += 256
            }
            // Even and odd positions each keep their own running key, so each half of the string
            // decodes independently.
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor even).toChar()
                    // After each character, the key is rotated right by 3 within 8 bits and XORed
                    // with the decoded character. For example, key 1 rotates to 32 before that
                    // XOR, so every output depends on all earlier characters of the same parity.
                    even = (((even ushr 3) or (even shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor odd).toChar()
                    odd = (((odd ushr 3) or (odd shl 5)) xor chars[i].code) and 0xff
                }
            }
            // Storing the interned result lets every later lookup of this slot skip decoding.
            cache[index] = String(chars).intern()
        }
        return cache[index]!!
    }

    /** Links and invokes the dynamic call site whose result steers [deserialize]. */
    private fun linkedGuard(first: Long, second: Long): Array<String>? {
        // Cell 0 holds this call site, or the LinkageError from the attempt to link it.
        var linked = CallSiteLinkage.cells[0]
        if (linked == null) {
            linked = try {
                // site checks that the bootstrap returned a CallSite whose target type equals
                // guardType.
                CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", guardType()), null)
            } catch (error: LinkageError) {
                // Keeping the error means each later call rethrows it from get instead of linking
                // again.
                CallSiteLinkage.keep(0, null, error)
            }
        }
        try {
            // invokeExact needs the call's argument and result types to match the linked type
            // exactly, so changing guardType requires matching changes here.
            return (linked.get() as CallSite).target.invokeExact(first, second) as Array<String>?
        } catch (thrown: Throwable) {
            // Any throwable, including the cached LinkageError raised by get, leaves unchanged
            // through pass.
            CallSiteLinkage.pass(thrown)
        }
    }

    /**
     * Links the bootstrap method once into cell 1; all three call sites in this object share it.
     */
    private fun bootstrapHandle(): MethodHandle {
        var linked = CallSiteLinkage.cells[1]
        if (linked == null) {
            linked = try {
                // Looks up a static method matching bootstrapType on the class s.
                CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(com.jetbrains.rd.ide.model.s::class.java, "", bootstrapType()), null)
            } catch (error: ReflectiveOperationException) {
                // Converts reflective failures into LinkageError, so they can be cached and
                // rethrown like any other linkage failure.
                CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error))
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(1, null, error)
            }
        }
        return linked.get() as MethodHandle
    }

    /**
     * The bootstrap shape used here is (Lookup, String, MethodType) returning CallSite.
     */
    private fun bootstrapType(): MethodType {
        val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
        return MethodType.methodType(CallSite::class.java, parameters)
    }

    /**
     * Long::class.java is the primitive long, so the target takes (long, long) and returns a
     * String array.
     */
    private fun guardType(): MethodType {
        val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
        return MethodType.methodType(Array<String>::class.java, parameters)
    }

    /**
     * Uses cell 2 and the relay type; it is linked separately from relayRethrownFailure even
     * though both share that type.
     */
    private fun relayProbeFailure(thrown: Any, first: Long, second: Long): UnknownFieldException {
        var linked = CallSiteLinkage.cells[2]
        if (linked == null) {
            linked = try {
                CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", relayType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(2, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as UnknownFieldException
        } catch (error: Throwable) {
            CallSiteLinkage.pass(error)
        }
    }

    /**
     * Shared by cells 2 and 3: (Object, long, long) returning UnknownFieldException.
     */
    private fun relayType(): MethodType {
        val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
        return MethodType.methodType(UnknownFieldException::class.java, parameters)
    }

    /**
     * Same type and arguments as relayProbeFailure, but linked on its own in cell 3.
     */
    private fun relayRethrownFailure(thrown: Any, first: Long, second: Long): UnknownFieldException {
        var linked = CallSiteLinkage.cells[3]
        if (linked == null) {
            linked = try {
                CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", relayType()), null)
            } catch (error: LinkageError) {
                CallSiteLinkage.keep(3, null, error)
            }
        }
        try {
            return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as UnknownFieldException
        } catch (error: Throwable) {
            CallSiteLinkage.pass(error)
        }
    }

/**
 * Holds either a linked value or the error from linking it; get rethrows the error whenever one is
 * stored.
 */
private class CallSiteLinkage(val value: Any?, val error: LinkageError?) {
    fun get(): Any? = when {
        error != null -> throw error
        else -> value
    }

    companion object {
        /**
         * Seven slots, addressed by the cell numbers passed to keep.
         */
        val cells = AtomicReferenceArray<CallSiteLinkage?>(7)

        fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinkage {
            // Only the first writer's entry is stored; a thread that loses the race gets that
            // stored entry back, so every caller sees one outcome per cell.
            cells.compareAndSet(cell, null, CallSiteLinkage(value, error))
            return cells[cell]!!
        }

        /**
         * Declared as Nothing, so callers can end a catch block with it and need no return value.
         */
        fun pass(thrown: Throwable): Nothing = throw thrown

        /**
         * arguments holds the lookup, the name and the expected MethodType, in that order; index 2
         * is compared with the target's actual type.
         */
        fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any = try {
            val made = bootstrap.invokeWithArguments(*arguments)
            if (made !is CallSite) throw ClassCastException()
            if (made.target.type() != arguments[2]) throw WrongMethodTypeException()
            made
        } catch (error: Error) {
            throw error
        } catch (thrown: Throwable) {
            throw BootstrapMethodError(thrown)
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else.
         */
        fun failure(thrown: ReflectiveOperationException): LinkageError {
            val cause = thrown.cause
            if (cause is LinkageError) {
                return cause
            }
            var error: LinkageError = IncompatibleClassChangeError(thrown.message)
            if (thrown is IllegalAccessException) {
                error = IllegalAccessError(thrown.message)
            }
            if (thrown is NoSuchMethodException) {
                error = NoSuchMethodError(thrown.message)
            }
            if (thrown is NoSuchFieldException) {
                error = NoSuchFieldError(thrown.message)
            }
            // Uses the original cause when there is one, and otherwise the reflective exception
            // itself.
            error.initCause(thrown.cause ?: thrown)
            return error
        }
    }
}
}
