/*
 * Converts SessionSettings2 values to and from kotlinx.serialization's encoders and decoders, as
 * an object that implements the library's internal GeneratedSerializer interface. The descriptor
 * lists sixteen elements whose names are produced at startup by decodeString from the
 * encodedStrings table, caching each result in decodedStrings. childSerializers, deserialize and
 * the descriptor all use the same index order, 0 to 15, and must stay in step with each other.
 * deserialize builds a bit mask of the elements it read and passes it to the SessionSettings2
 * constructor. serialize hands the writing to SessionSettings2.write.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.connection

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
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * The opt-in is needed because GeneratedSerializer and PluginGeneratedSerialDescriptor belong to
 * the library's internal API.
 */
@OptIn(InternalSerializationApi::class)
object SessionSettings2Serializer : GeneratedSerializer<SessionSettings2> {
  /**
   * Only the low 32 bits are used, through toInt(), and that value is the salt for every
   * decodeString call in the descriptor.
   */
  private val stringSeed: Long = 136707361179291L

  // Encoded names are stored as length-prefixed chunks in two passes; each chunk is xor-masked with its pass key.
  private val encodedStrings: Array<String?> = run {
    // Holds up to 20 chunks in the order they are read; decodeString later reaches them by index,
    // so any change to this order changes which name each slot returns.
    val strings = arrayOfNulls<String>(20)
    var count = 0
    var source = ""
    var length = source.length
    var chunkLength = 7
    var key = 119
    // Starts at -1 because it is incremented before each read, so the first chunk begins at index
    // 0.
    var position = -1
    var secondPass = false
    while (true) {
      position++
      val chars = source.substring(position, position + chunkLength).toCharArray()
      for (j in chars.indices) {
        // The mask cycles through seven values by the character's place in the chunk, and it is
        // combined with the pass key, so identical characters at different places decode
        // differently.
        val mask = when (j % 7) {
          0 -> 106
          1 -> 124
          2 -> 9
          3 -> 32
          4 -> 75
          5 -> 68
          else -> 52
        }
        chars[j] = (chars[j].code xor (key xor mask)).toChar()
      }
      strings[count++] = String(chars).intern()
      // After this step position points at the length character of the next chunk. For example, a
      // first chunk of 7 covers indices 0 to 6, its successor's length is read from index 7, and
      // the next iteration's increment starts that chunk at index 8.
      position += chunkLength
      if (position < length) {
        chunkLength = source[position].code
        continue
      }
      // The second pass restarts the walk with its own starting chunk length and key. Once both
      // passes have used up their source, the table is complete.
      if (secondPass) break
      source = ""
      length = source.length
      chunkLength = 8
      key = 56
      position = -1
      secondPass = true
    }
    strings
  }

  /**
   * Lazily filled cache that runs parallel to encodedStrings. A null entry means the slot has not
   * been decoded yet.
   */
  private val decodedStrings = arrayOfNulls<String>(20)

  /**
   * Element order here sets the indices used by childSerializers and deserialize. The second
   * addElement argument marks the element optional: indices 0, 1, 2, 5 and 6 are required, and the
   * rest are optional. Expressions such as (-19192).toChar().code keep the low 16 bits of the Int,
   * giving 65536 - 19192 = 46344.
   */
  override val descriptor: SerialDescriptor = PluginGeneratedSerialDescriptor(decodeString(-1447799220 - 23019, 1447799220 + (-19192).toChar().code, stringSeed.toInt()), this, 16).apply {
    addElement(decodeString(-1447799220 - 23014, 1447799220 + 31725, stringSeed.toInt()), false)
    addElement(decodeString(-1447799220 - 23013, -1447799220 - 24153, stringSeed.toInt()), false)
    addElement(decodeString(-1447799220 - 23016, -1447799220 + -((-13151).toChar().code), stringSeed.toInt()), false)
    addElement(decodeString(-1447799220 - 23015, 1447799220 + 28562, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23010, 1447799220 + (-32168).toChar().code, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23009, -1447799220 + -((-18728).toChar().code), stringSeed.toInt()), false)
    addElement(decodeString(-1447799220 - 23012, 1447799220 + (-19655).toChar().code, stringSeed.toInt()), false)
    addElement(decodeString(-1447799220 - 23011, 1447799220 + (-12471).toChar().code, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23006, -1447799220 - 27863, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23005, 1447799220 + (-15504).toChar().code, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23008, 1447799220 + (-14370).toChar().code, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23007, 1447799220 + (-24040).toChar().code, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23002, -1447799220 + -((-19310).toChar().code), stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23001, 1447799220 + 32737, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23004, 1447799220 + (-28642).toChar().code, stringSeed.toInt()), true)
    addElement(decodeString(-1447799220 - 23003, 1447799220 + (-27057).toChar().code, stringSeed.toInt()), true)
  }

  /**
   * Entries line up with descriptor indices, so entry 2 serves index 2 (EntryKind) and entry 11
   * serves index 11. Entries marked nullable match the elements that deserialize reads with
   * decodeNullableSerializableElement.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf<KSerializer<*>>(String.serializer(), String.serializer(), EntryKind.serializer(), String.serializer().nullable, String.serializer().nullable, EndpointSerializer, EndpointSerializer, Boolean.serializer(), ListSerializer(EndpointSerializer).nullable, EndpointSerializer.nullable, StatusSerializer.nullable, SetSerializer(ClientModule.serializer()).nullable, Boolean.serializer().nullable, String.serializer().nullable, MapSerializer(String.serializer(), String.serializer()).nullable, String.serializer().nullable)

  override fun deserialize(decoder: Decoder): SessionSettings2 {
    // Bit i is set once element i has been read. For example, reading only indices 0 and 5 leaves
    // 0x21.
    var seenFields = 0
    var firstString: String? = null
    var secondString: String? = null
    var entryKind: EntryKind? = null
    var firstOptionalString: String? = null
    var secondOptionalString: String? = null
    var firstEndpoint: Endpoint? = null
    var secondEndpoint: Endpoint? = null
    // Index 7 is a plain Boolean, so it starts as false rather than null when it is absent.
    var boolean = false
    var endpoints: List<Endpoint?>? = null
    var optionalEndpoint: Endpoint? = null
    var status: Status? = null
    var clientModules: Set<ClientModule?>? = null
    var optionalFlag: Boolean? = null
    var thirdOptionalString: String? = null
    var stringMap: Map<String, String>? = null
    var fourthOptionalString: String? = null
    // Every element is read through this composite decoder, which must be closed with endStructure
    // before the value is built.
    val beginStructure = decoder.beginStructure(descriptor)
    // When the format reports sequential decoding, all sixteen elements are read in index order
    // without asking for indices, so every bit from 0x1 to 0x8000 ends up set.
    if (beginStructure.decodeSequentially()) {
      firstString = beginStructure.decodeStringElement(descriptor, 0)
      seenFields = seenFields or 0x1
      secondString = beginStructure.decodeStringElement(descriptor, 1)
      seenFields = seenFields or 0x2
      // The current value is passed as the previous value, so a format can merge it with the
      // element's data.
      entryKind = beginStructure.decodeSerializableElement(descriptor, 2, EntryKind.serializer(), entryKind)
      seenFields = seenFields or 0x4
      firstOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 3, String.serializer(), firstOptionalString)
      seenFields = seenFields or 0x8
      secondOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 4, String.serializer(), secondOptionalString)
      seenFields = seenFields or 0x10
      firstEndpoint = beginStructure.decodeSerializableElement(descriptor, 5, EndpointSerializer, firstEndpoint)
      seenFields = seenFields or 0x20
      secondEndpoint = beginStructure.decodeSerializableElement(descriptor, 6, EndpointSerializer, secondEndpoint)
      seenFields = seenFields or 0x40
      boolean = beginStructure.decodeBooleanElement(descriptor, 7)
      seenFields = seenFields or 0x80
      endpoints = beginStructure.decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializer), endpoints)
      seenFields = seenFields or 0x100
      optionalEndpoint = beginStructure.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, optionalEndpoint)
      seenFields = seenFields or 0x200
      status = beginStructure.decodeNullableSerializableElement(descriptor, 10, StatusSerializer, status)
      seenFields = seenFields or 0x400
      clientModules = beginStructure.decodeNullableSerializableElement(descriptor, 11, SetSerializer(ClientModule.serializer()), clientModules)
      seenFields = seenFields or 0x800
      optionalFlag = beginStructure.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
      seenFields = seenFields or 0x1000
      thirdOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 13, String.serializer(), thirdOptionalString)
      seenFields = seenFields or 0x2000
      stringMap = beginStructure.decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), stringMap)
      seenFields = seenFields or 0x4000
      fourthOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 15, String.serializer(), fourthOptionalString)
      seenFields = seenFields or 0x8000
    } else {
      // Indices may arrive in any order or be skipped. A skipped index leaves its variable at its
      // initial value and its bit clear. A repeated index overwrites the earlier value, and that
      // earlier value is passed along to the decode call.
      while (true) {
        var elementIndex = beginStructure.decodeElementIndex(descriptor)
        when (elementIndex) {
          // DECODE_DONE ends the loop only; endStructure still runs below.
          CompositeDecoder.DECODE_DONE -> break
          0 -> {
            firstString = beginStructure.decodeStringElement(descriptor, 0)
            seenFields = seenFields or 0x1
          }
          1 -> {
            secondString = beginStructure.decodeStringElement(descriptor, 1)
            seenFields = seenFields or 0x2
          }
          2 -> {
            entryKind = beginStructure.decodeSerializableElement(descriptor, 2, EntryKind.serializer(), entryKind)
            seenFields = seenFields or 0x4
          }
          3 -> {
            firstOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 3, String.serializer(), firstOptionalString)
            seenFields = seenFields or 0x8
          }
          4 -> {
            secondOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 4, String.serializer(), secondOptionalString)
            seenFields = seenFields or 0x10
          }
          5 -> {
            firstEndpoint = beginStructure.decodeSerializableElement(descriptor, 5, EndpointSerializer, firstEndpoint)
            seenFields = seenFields or 0x20
          }
          6 -> {
            secondEndpoint = beginStructure.decodeSerializableElement(descriptor, 6, EndpointSerializer, secondEndpoint)
            seenFields = seenFields or 0x40
          }
          7 -> {
            boolean = beginStructure.decodeBooleanElement(descriptor, 7)
            seenFields = seenFields or 0x80
          }
          8 -> {
            endpoints = beginStructure.decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializer), endpoints)
            seenFields = seenFields or 0x100
          }
          9 -> {
            optionalEndpoint = beginStructure.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, optionalEndpoint)
            seenFields = seenFields or 0x200
          }
          10 -> {
            status = beginStructure.decodeNullableSerializableElement(descriptor, 10, StatusSerializer, status)
            seenFields = seenFields or 0x400
          }
          11 -> {
            clientModules = beginStructure.decodeNullableSerializableElement(descriptor, 11, SetSerializer(ClientModule.serializer()), clientModules)
            seenFields = seenFields or 0x800
          }
          12 -> {
            optionalFlag = beginStructure.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
            seenFields = seenFields or 0x1000
          }
          13 -> {
            thirdOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 13, String.serializer(), thirdOptionalString)
            seenFields = seenFields or 0x2000
          }
          14 -> {
            stringMap = beginStructure.decodeNullableSerializableElement(descriptor, 14, MapSerializer(String.serializer(), String.serializer()), stringMap)
            seenFields = seenFields or 0x4000
          }
          15 -> {
            fourthOptionalString = beginStructure.decodeNullableSerializableElement(descriptor, 15, String.serializer(), fourthOptionalString)
            seenFields = seenFields or 0x8000
          }
          else -> throw UnknownFieldException(elementIndex)
        }
      }
    }
    // Runs on both paths after all elements have been read, closing the structure opened at the
    // top.
    beginStructure.endStructure(descriptor)
    // The mask comes first so the constructor receives, alongside the values, the record of which
    // elements were present. The trailing null fills the constructor's last parameter.
    return SessionSettings2(seenFields, firstString, secondString, entryKind, firstOptionalString, secondOptionalString, firstEndpoint, secondEndpoint, boolean, endpoints, optionalEndpoint, status, clientModules, optionalFlag, thirdOptionalString, stringMap, fourthOptionalString, null)
  }

  /**
   * Element writing is left to SessionSettings2.write, which receives the same descriptor so its
   * indices match those used by deserialize.
   */
  override fun serialize(encoder: Encoder, value: SessionSettings2) {
    val beginStructure: CompositeEncoder = encoder.beginStructure(descriptor)
    SessionSettings2.write(value, beginStructure, descriptor)
    beginStructure.endStructure(descriptor)
  }

  /**
   * Returns the cached string for the computed slot, decoding and interning it on the first
   * request. slot and salt select the entry, while key and salt together seed the per-character
   * keys.
   */
  private fun decodeString(slot: Int, key: Int, salt: Int): String {
    // The result must fall in 0 to 19, because both arrays hold 20 entries.
    val index = ((slot xor salt) xor 0x7af9) and 0xffff
    if (decodedStrings[index] == null) {
      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the still-encoded first character picks a base value from this table. That
      // base is subtracted from both starting keys.
      val base = when (chars[0].code and 255) {
        0 -> 25
        1 -> 193
        2 -> 205
        3 -> 158
        4 -> 76
        5 -> 101
        6 -> 61
        7 -> 192
        8 -> 71
        9 -> 113
        10 -> 46
        11 -> 85
        12 -> 124
        13 -> 13
        14 -> 74
        15 -> 195
        16 -> 20
        17 -> 27
        18 -> 133
        19 -> 153
        20 -> 235
        21 -> 179
        22 -> 145
        23 -> 147
        24 -> 238
        25 -> 149
        26 -> 231
        27 -> 239
        28 -> 203
        29 -> 252
        30 -> 148
        31 -> 24
        32 -> 200
        33 -> 150
        34 -> 48
        35 -> 247
        36 -> 152
        37 -> 160
        38 -> 7
        39 -> 241
        40 -> 37
        41 -> 42
        42 -> 245
        43 -> 45
        44 -> 8
        45 -> 114
        46 -> 173
        47 -> 60
        48 -> 176
        49 -> 137
        50 -> 226
        51 -> 91
        52 -> 253
        53 -> 172
        54 -> 6
        55 -> 171
        56 -> 1
        57 -> 232
        58 -> 66
        59 -> 83
        60 -> 104
        61 -> 110
        62 -> 112
        63 -> 139
        64 -> 100
        65 -> 178
        66 -> 244
        67 -> 49
        68 -> 236
        69 -> 75
        70 -> 44
        71 -> 26
        72 -> 201
        73 -> 229
        74 -> 121
        75 -> 94
        76 -> 230
        77 -> 204
        78 -> 2
        79 -> 22
        80 -> 81
        81 -> 242
        82 -> 246
        83 -> 175
        84 -> 54
        85 -> 88
        86 -> 211
        87 -> 5
        88 -> 41
        89 -> 97
        90 -> 225
        91 -> 21
        92 -> 199
        93 -> 131
        94 -> 223
        95 -> 186
        96 -> 53
        97 -> 162
        98 -> 129
        99 -> 181
        100 -> 119
        101 -> 99
        102 -> 251
        103 -> 202
        104 -> 128
        105 -> 142
        106 -> 18
        107 -> 222
        108 -> 136
        109 -> 3
        110 -> 47
        111 -> 249
        112 -> 34
        113 -> 28
        114 -> 212
        115 -> 164
        116 -> 122
        117 -> 67
        118 -> 127
        119 -> 214
        120 -> 95
        121 -> 215
        122 -> 154
        123 -> 19
        124 -> 79
        125 -> 227
        126 -> 191
        127 -> 198
        128 -> 84
        129 -> 102
        130 -> 143
        131 -> 57
        132 -> 224
        133 -> 254
        134 -> 220
        135 -> 70
        136 -> 116
        137 -> 0
        138 -> 228
        139 -> 167
        140 -> 120
        141 -> 243
        142 -> 117
        143 -> 182
        144 -> 194
        145 -> 190
        146 -> 248
        147 -> 115
        148 -> 105
        149 -> 132
        150 -> 180
        151 -> 64
        152 -> 12
        153 -> 59
        154 -> 118
        155 -> 216
        156 -> 233
        157 -> 234
        158 -> 4
        159 -> 82
        160 -> 157
        161 -> 30
        162 -> 188
        163 -> 123
        164 -> 169
        165 -> 155
        166 -> 36
        167 -> 130
        168 -> 69
        169 -> 33
        170 -> 134
        171 -> 92
        172 -> 78
        173 -> 62
        174 -> 141
        175 -> 72
        176 -> 108
        177 -> 107
        178 -> 11
        179 -> 89
        180 -> 144
        181 -> 146
        182 -> 159
        183 -> 98
        184 -> 156
        185 -> 55
        186 -> 109
        187 -> 125
        188 -> 126
        189 -> 196
        190 -> 206
        191 -> 73
        192 -> 96
        193 -> 9
        194 -> 250
        195 -> 189
        196 -> 255
        197 -> 208
        198 -> 170
        199 -> 43
        200 -> 68
        201 -> 165
        202 -> 213
        203 -> 135
        204 -> 56
        205 -> 187
        206 -> 16
        207 -> 29
        208 -> 237
        209 -> 168
        210 -> 209
        211 -> 240
        212 -> 15
        213 -> 58
        214 -> 14
        215 -> 217
        216 -> 50
        217 -> 197
        218 -> 184
        219 -> 183
        220 -> 177
        221 -> 138
        222 -> 185
        223 -> 103
        224 -> 210
        225 -> 51
        226 -> 10
        227 -> 77
        228 -> 219
        229 -> 52
        230 -> 163
        231 -> 93
        232 -> 32
        233 -> 218
        234 -> 23
        235 -> 80
        236 -> 111
        237 -> 63
        238 -> 40
        239 -> 221
        240 -> 140
        241 -> 35
        242 -> 87
        243 -> 65
        244 -> 174
        245 -> 31
        246 -> 86
        247 -> 39
        248 -> 17
        249 -> 151
        250 -> 166
        251 -> 38
        252 -> 106
        253 -> 90
        254 -> 161
        else -> 207
      }
      // The low byte of key xor salt seeds the key for even positions, and the next byte up seeds
      // the key for odd positions.
      val mixed = key xor salt
      var evenKey = (mixed and 255) - base
      // Keeps the key within 0 to 255. For example, a low byte of 10 with base 25 gives -15, which
      // becomes 241.
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 65535) ushr 8) - base
      if (oddKey < 0) {
        oddKey += 256
      }
      // Each key is rotated right by 3 inside 8 bits and then mixed with the character just
      // decoded. Each key therefore depends on every earlier decoded character of the same parity,
      // so characters must be processed in order. For example, 0x81 rotates to 0x30 before the
      // xor.
      for (position in chars.indices) {
        if (position % 2 == 0) {
          chars[position] = (chars[position].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 255
        } else {
          chars[position] = (chars[position].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 255
        }
      }
      // Interning makes repeated lookups of the same slot return the same String instance.
      decodedStrings[index] = String(chars).intern()
    }
    return decodedStrings[index]!!
  }

}
