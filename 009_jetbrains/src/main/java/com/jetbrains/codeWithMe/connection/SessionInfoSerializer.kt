/*
 * Converts SessionInfo values to and from kotlinx.serialization encoders, using a descriptor of
 * seventeen elements whose serial names are produced when the object is initialized. decodeTable
 * fills strings from packed chunks once. decodeString turns one slot of that table into a final
 * name and caches it in decodedStrings. The descriptor block calls decodeString for the class name
 * and for each element name, so both arrays must exist before it runs. deserialize reads elements
 * either in order or by index, records each element it sees in a bit mask passed to the
 * SessionInfo constructor, and serialize hands the writing to SessionInfo.write.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.connection

import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

/**
 * Opting in to InternalSerializationApi lets this object implement GeneratedSerializer and build a
 * PluginGeneratedSerialDescriptor directly.
 */
@OptIn(kotlinx.serialization.InternalSerializationApi::class)
object SessionInfoSerializer : kotlinx.serialization.internal.GeneratedSerializer<SessionInfo> {
  /**
   * Holds the raw chunks, decoded once at initialization; decodeString requires the slot it reads
   * to be non-null here.
   */
  private val strings: Array<String?> = decodeTable()
  /**
   * Caches finished names by slot and has the same size as strings, so every slot that
   * decodeString computes must fall in 0..20.
   */
  private val decodedStrings = arrayOfNulls<String>(21)

  /**
   * Kotlin runs object initializers in declaration order, so this block sees the two arrays above
   * already filled; declaring it above them would give decodeString null arrays.
   */
  override val descriptor: kotlinx.serialization.descriptors.SerialDescriptor = run {
    // seed.toInt() keeps only the low 32 bits of this Long, and the same value is passed to every
    // decodeString call below.
    val seed = 51281397018522L
    // The 17 is the element count, and it must match the length of childSerializers and the 17
    // bits of the mask in deserialize.
    val d = kotlinx.serialization.internal.PluginGeneratedSerialDescriptor(decodeString(512483700 + 10298, 512483700 + 17315, seed.toInt()), this, 17)
    // The boolean marks the element optional: indices 0, 1, 2, 5 and 6 are required and the other
    // twelve are optional. Each call's position is the index that deserialize and childSerializers
    // use.
    d.addElement(decodeString(512483700 + 10293, -512483700 - 16742, seed.toInt()), false)
    d.addElement(decodeString(512483700 + 10292, 512483700 + 22937, seed.toInt()), false)
    d.addElement(decodeString(512483700 + 10295, -512483700 - 30510, seed.toInt()), false)
    d.addElement(decodeString(512483700 + 10294, 512483700 + 23160, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10289, 512483700 + 28034, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10288, -512483700 - 20398, seed.toInt()), false)
    d.addElement(decodeString(512483700 + 10291, -512483700 - 20924, seed.toInt()), false)
    // Element 7 is optional but not nullable; when it is absent, deserialize passes its false
    // default.
    d.addElement(decodeString(512483700 + 10290, -512516907, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10285, -512516510, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10284, -512521179, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10287, 512483700 + 24600, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10286, 512517042, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10313, 512483700 + 22132, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10312, -512483700 - 30554, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10315, 512521486, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10314, -512519117, seed.toInt()), true)
    d.addElement(decodeString(512483700 + 10309, 512516591, seed.toInt()), true)
    d
  }

  // Splits the packed blobs into length-prefixed chunks; the second blob uses its own key.
  private fun decodeTable(): Array<String?> {
    var blob = ""
    var length = blob.length
    // Sets the first chunk length for the first blob; each later length comes from the character
    // that follows a chunk.
    var chunkLength = 7
    // Starting at -1 makes the pos++ at the top of the loop land on 0 for the first chunk, and
    // later step past the length character.
    var pos = -1
    var key = 72
    var secondBlob = false
    val table = arrayOfNulls<String>(21)
    var count = 0
    while (true) {
      pos++
      val chunk = blob.substring(pos, pos + chunkLength)
      // count only grows, so the chunks of both blobs together must not exceed 21.
      table[count++] = xorChunk(chunk.toCharArray(), key)
      // pos now points at the character after the chunk, which holds the next chunk's length when
      // another chunk follows.
      pos += chunkLength
      if (pos < length) {
        // For example, a character with code 9 makes the next chunk 9 characters long, read from
        // one position past that character.
        chunkLength = blob[pos].code
        continue
      }
      // The end of the second blob stops the loop; the end of the first switches to the second
      // blob, with key 24 and a first length of 10.
      if (secondBlob) break
      blob = ""
      length = blob.length
      chunkLength = 10
      pos = -1
      key = 24
      secondBlob = true
    }
    return table
  }

  /**
   * XORs each character with key combined with one of seven values from keyOf, chosen by position
   * modulo 7, so positions 0 and 7 share a mask; the result is interned.
   */
  private fun xorChunk(chars: CharArray, key: Int): String {
    for (i in chars.indices) {
      chars[i] = (chars[i].code xor (key xor keyOf(i % 7))).toChar()
    }
    return String(chars).intern()
  }

  /**
   * Gives the seven position masks for xorChunk; the else branch serves index 6, the only other
   * value i % 7 can take.
   */
  private fun keyOf(k: Int): Int = when (k) {
    0 -> 116
    1 -> 1
    2 -> 6
    3 -> 123
    4 -> 15
    5 -> 73
    else -> 83
  }

  /**
   * Byte lookup that decodeString uses to derive a starting offset from the first raw character;
   * 255, the only other input after masking, takes the else value.
   */
  private fun tableEntry(k: Int): Int = when (k) {
    0 -> 191
    1 -> 124
    2 -> 254
    3 -> 143
    4 -> 252
    5 -> 34
    6 -> 157
    7 -> 0
    8 -> 239
    9 -> 190
    10 -> 33
    11 -> 209
    12 -> 62
    13 -> 101
    14 -> 215
    15 -> 207
    16 -> 61
    17 -> 32
    18 -> 179
    19 -> 58
    20 -> 72
    21 -> 217
    22 -> 176
    23 -> 248
    24 -> 173
    25 -> 245
    26 -> 94
    27 -> 73
    28 -> 109
    29 -> 82
    30 -> 50
    31 -> 68
    32 -> 230
    33 -> 136
    34 -> 96
    35 -> 123
    36 -> 168
    37 -> 241
    38 -> 49
    39 -> 42
    40 -> 57
    41 -> 162
    42 -> 36
    43 -> 247
    44 -> 147
    45 -> 108
    46 -> 116
    47 -> 125
    48 -> 47
    49 -> 77
    50 -> 60
    51 -> 196
    52 -> 249
    53 -> 119
    54 -> 174
    55 -> 188
    56 -> 25
    57 -> 70
    58 -> 89
    59 -> 16
    60 -> 79
    61 -> 113
    62 -> 145
    63 -> 129
    64 -> 235
    65 -> 229
    66 -> 30
    67 -> 231
    68 -> 75
    69 -> 112
    70 -> 69
    71 -> 208
    72 -> 20
    73 -> 223
    74 -> 227
    75 -> 213
    76 -> 45
    77 -> 56
    78 -> 206
    79 -> 44
    80 -> 151
    81 -> 250
    82 -> 251
    83 -> 150
    84 -> 130
    85 -> 180
    86 -> 148
    87 -> 87
    88 -> 14
    89 -> 11
    90 -> 154
    91 -> 225
    92 -> 46
    93 -> 78
    94 -> 146
    95 -> 13
    96 -> 144
    97 -> 135
    98 -> 172
    99 -> 19
    100 -> 55
    101 -> 194
    102 -> 200
    103 -> 100
    104 -> 27
    105 -> 201
    106 -> 234
    107 -> 142
    108 -> 244
    109 -> 127
    110 -> 115
    111 -> 2
    112 -> 3
    113 -> 128
    114 -> 83
    115 -> 6
    116 -> 186
    117 -> 9
    118 -> 165
    119 -> 104
    120 -> 220
    121 -> 37
    122 -> 137
    123 -> 132
    124 -> 226
    125 -> 156
    126 -> 105
    127 -> 134
    128 -> 222
    129 -> 199
    130 -> 133
    131 -> 236
    132 -> 88
    133 -> 22
    134 -> 103
    135 -> 98
    136 -> 99
    137 -> 171
    138 -> 121
    139 -> 153
    140 -> 155
    141 -> 197
    142 -> 80
    143 -> 212
    144 -> 107
    145 -> 224
    146 -> 90
    147 -> 74
    148 -> 214
    149 -> 122
    150 -> 24
    151 -> 18
    152 -> 159
    153 -> 118
    154 -> 93
    155 -> 175
    156 -> 65
    157 -> 52
    158 -> 31
    159 -> 141
    160 -> 26
    161 -> 192
    162 -> 5
    163 -> 53
    164 -> 149
    165 -> 138
    166 -> 161
    167 -> 178
    168 -> 205
    169 -> 76
    170 -> 228
    171 -> 7
    172 -> 182
    173 -> 126
    174 -> 195
    175 -> 246
    176 -> 198
    177 -> 183
    178 -> 203
    179 -> 43
    180 -> 102
    181 -> 238
    182 -> 117
    183 -> 81
    184 -> 21
    185 -> 91
    186 -> 233
    187 -> 1
    188 -> 10
    189 -> 131
    190 -> 106
    191 -> 218
    192 -> 114
    193 -> 202
    194 -> 67
    195 -> 211
    196 -> 110
    197 -> 139
    198 -> 8
    199 -> 111
    200 -> 12
    201 -> 95
    202 -> 84
    203 -> 167
    204 -> 193
    205 -> 210
    206 -> 187
    207 -> 64
    208 -> 181
    209 -> 15
    210 -> 164
    211 -> 17
    212 -> 166
    213 -> 158
    214 -> 169
    215 -> 40
    216 -> 66
    217 -> 189
    218 -> 240
    219 -> 85
    220 -> 170
    221 -> 97
    222 -> 255
    223 -> 219
    224 -> 243
    225 -> 140
    226 -> 59
    227 -> 177
    228 -> 51
    229 -> 35
    230 -> 71
    231 -> 29
    232 -> 39
    233 -> 54
    234 -> 4
    235 -> 92
    236 -> 28
    237 -> 237
    238 -> 242
    239 -> 86
    240 -> 204
    241 -> 232
    242 -> 41
    243 -> 184
    244 -> 216
    245 -> 163
    246 -> 120
    247 -> 221
    248 -> 152
    249 -> 48
    250 -> 63
    251 -> 23
    252 -> 160
    253 -> 38
    254 -> 185
    else -> 253
  }

  // Lazily decodes and caches a table entry; even and odd positions use separate rolling keys.
  private fun decodeString(id: Int, salt: Int, seed: Int): String {
    // Derives the slot from id, the shared seed and a fixed constant, masked to 16 bits; the
    // result must index the 21-entry arrays.
    val slot = (id xor seed xor -6601) and 0xffff
    // A cached name returns at once, so each slot is decoded only on its first request, and the
    // salt of later calls has no effect.
    decodedStrings[slot]?.let { return it }
    val chars = strings[slot]!!.toCharArray()
    // The offset is read from the raw first character before the loop overwrites it.
    val offset = tableEntry(chars[0].code and 0xff)
    val mixed = salt xor seed
    // Takes the low byte of salt xor seed minus the offset, wrapped into 0..255; for example, a
    // low byte of 16 and an offset of 40 gives -24 + 256 = 232.
    var evenKey = (mixed and 0xff) - offset
    if (evenKey < 0) evenKey += 256
    // The odd key uses bits 8 to 15 of the same mixed value, with the same offset and wrap.
    var oddKey = ((mixed and 0xffff) ushr 8) - offset
    if (oddKey < 0) oddKey += 256
    for (pos in chars.indices) {
      val c = chars[pos]
      if (pos % 2 == 0) {
        chars[pos] = (c.code xor evenKey).toChar()
        // The next key rotates the current one right by 3 within 8 bits and XORs in the decoded
        // character, so each character depends on all earlier ones of the same parity; for
        // example, key 1 rotates to 32.
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[pos].code) and 0xff
      } else {
        chars[pos] = (c.code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[pos].code) and 0xff
      }
    }
    val result = String(chars).intern()
    // Storing the interned result makes later lookups of this slot return the same instance.
    decodedStrings[slot] = result
    return result
  }

  /**
   * The order matches descriptor indices 0..16; the nullable wrappers sit at 3, 4 and 8 to 16, the
   * same elements that deserialize reads with decodeNullableSerializableElement.
   */
  override fun childSerializers(): Array<kotlinx.serialization.KSerializer<*>> = arrayOf(
    String.serializer(),
    String.serializer(),
    com.jetbrains.codeWithMe.connection.SessionKind.serializer(),
    String.serializer().nullable,
    String.serializer().nullable,
    ArtifactSerializer,
    ArtifactSerializer,
    Boolean.serializer(),
    kotlinx.serialization.builtins.ListSerializer(ArtifactSerializer).nullable,
    ArtifactSerializer.nullable,
    com.jetbrains.codeWithMe.connection.ChecksumSerializer.nullable,
    kotlinx.serialization.builtins.SetSerializer(com.jetbrains.codeWithMe.connection.FeatureFlag.serializer()).nullable,
    Boolean.serializer().nullable,
    String.serializer().nullable,
    kotlinx.serialization.builtins.MapSerializer(String.serializer(), String.serializer()).nullable,
    String.serializer().nullable,
    Boolean.serializer().nullable,
  )

  /**
   * Builds SessionInfo from either sequential or indexed input, and closes the structure before
   * constructing the result.
   */
  override fun deserialize(decoder: kotlinx.serialization.encoding.Decoder): SessionInfo {
    // Bit i is set once element i has been read, and the mask goes to SessionInfo as its first
    // argument.
    var bitMask0 = 0
    var projectName: String? = null
    var name: String? = null
    var kind: com.jetbrains.codeWithMe.connection.SessionKind? = null
    var alias: String? = null
    var comment: String? = null
    var clientId: com.jetbrains.codeWithMe.connection.ArtifactSpec? = null
    var deprecatedClientId: com.jetbrains.codeWithMe.connection.ArtifactSpec? = null
    // active is a non-null Boolean, so it starts at false rather than null.
    var active: Boolean = false
    var roles: kotlin.collections.List<com.jetbrains.codeWithMe.connection.ArtifactSpec>? = null
    var policy: com.jetbrains.codeWithMe.connection.ArtifactSpec? = null
    var checksums: com.jetbrains.codeWithMe.connection.ChecksumSet? = null
    var features: kotlin.collections.Set<com.jetbrains.codeWithMe.connection.FeatureFlag>? = null
    var readOnly: Boolean? = null
    var tokenField: String? = null
    var extras: kotlin.collections.Map<String, String>? = null
    var projectId: String? = null
    var enabled: Boolean? = null
    val d = decoder.beginStructure(descriptor)
    var index: Int
    // Formats that report sequential decoding supply every element in descriptor order, so no
    // index is read.
    if (d.decodeSequentially()) {
      // all elements are present, in declaration order
      projectName = d.decodeStringElement(descriptor, 0)
      name = d.decodeStringElement(descriptor, 1)
      // The current value is passed as the previous one, and on this path it is still null.
      kind = d.decodeSerializableElement(descriptor, 2, com.jetbrains.codeWithMe.connection.SessionKind.serializer(), kind)
      alias = d.decodeNullableSerializableElement(descriptor, 3, String.serializer(), alias)
      comment = d.decodeNullableSerializableElement(descriptor, 4, String.serializer(), comment)
      clientId = d.decodeSerializableElement(descriptor, 5, ArtifactSerializer, clientId)
      deprecatedClientId = d.decodeSerializableElement(descriptor, 6, ArtifactSerializer, deprecatedClientId)
      active = d.decodeBooleanElement(descriptor, 7)
      roles = d.decodeNullableSerializableElement(descriptor, 8, kotlinx.serialization.builtins.ListSerializer(ArtifactSerializer), roles)
      policy = d.decodeNullableSerializableElement(descriptor, 9, ArtifactSerializer, policy)
      checksums = d.decodeNullableSerializableElement(descriptor, 10, com.jetbrains.codeWithMe.connection.ChecksumSerializer, checksums)
      features = d.decodeNullableSerializableElement(descriptor, 11, kotlinx.serialization.builtins.SetSerializer(com.jetbrains.codeWithMe.connection.FeatureFlag.serializer()), features)
      readOnly = d.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), readOnly)
      tokenField = d.decodeNullableSerializableElement(descriptor, 13, String.serializer(), tokenField)
      extras = d.decodeNullableSerializableElement(descriptor, 14, kotlinx.serialization.builtins.MapSerializer(String.serializer(), String.serializer()), extras)
      projectId = d.decodeNullableSerializableElement(descriptor, 15, String.serializer(), projectId)
      enabled = d.decodeNullableSerializableElement(descriptor, 16, Boolean.serializer(), enabled)
      // 0x1ffff sets bits 0 through 16, one for each of the seventeen elements.
      bitMask0 = 0x1ffff
    } else {
      loop@ while (true) {
        // Indices arrive in the order the input holds them; a repeated index is decoded again with
        // the earlier value as previous, and the result overwrites it.
        index = d.decodeElementIndex(descriptor)
        when (index) {
          // DECODE_DONE is the only way out of the loop, and any index above 16 throws
          // UnknownFieldException.
          kotlinx.serialization.encoding.CompositeDecoder.DECODE_DONE -> break@loop
          0 -> {
            projectName = d.decodeStringElement(descriptor, 0)
            // Each bit value is 1 shl index; for example, element 10 sets 0x400, which is 1024.
            bitMask0 = bitMask0 or 0x1
          }
          1 -> {
            name = d.decodeStringElement(descriptor, 1)
            bitMask0 = bitMask0 or 0x2
          }
          2 -> {
            kind = d.decodeSerializableElement(descriptor, 2, com.jetbrains.codeWithMe.connection.SessionKind.serializer(), kind)
            bitMask0 = bitMask0 or 0x4
          }
          3 -> {
            alias = d.decodeNullableSerializableElement(descriptor, 3, String.serializer(), alias)
            bitMask0 = bitMask0 or 0x8
          }
          4 -> {
            comment = d.decodeNullableSerializableElement(descriptor, 4, String.serializer(), comment)
            bitMask0 = bitMask0 or 0x10
          }
          5 -> {
            clientId = d.decodeSerializableElement(descriptor, 5, ArtifactSerializer, clientId)
            bitMask0 = bitMask0 or 0x20
          }
          6 -> {
            deprecatedClientId = d.decodeSerializableElement(descriptor, 6, ArtifactSerializer, deprecatedClientId)
            bitMask0 = bitMask0 or 0x40
          }
          7 -> {
            active = d.decodeBooleanElement(descriptor, 7)
            bitMask0 = bitMask0 or 0x80
          }
          8 -> {
            roles = d.decodeNullableSerializableElement(descriptor, 8, kotlinx.serialization.builtins.ListSerializer(ArtifactSerializer), roles)
            bitMask0 = bitMask0 or 0x100
          }
          9 -> {
            policy = d.decodeNullableSerializableElement(descriptor, 9, ArtifactSerializer, policy)
            bitMask0 = bitMask0 or 0x200
          }
          10 -> {
            checksums = d.decodeNullableSerializableElement(descriptor, 10, com.jetbrains.codeWithMe.connection.ChecksumSerializer, checksums)
            bitMask0 = bitMask0 or 0x400
          }
          11 -> {
            features = d.decodeNullableSerializableElement(descriptor, 11, kotlinx.serialization.builtins.SetSerializer(com.jetbrains.codeWithMe.connection.FeatureFlag.serializer()), features)
            bitMask0 = bitMask0 or 0x800
          }
          12 -> {
            readOnly = d.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), readOnly)
            bitMask0 = bitMask0 or 0x1000
          }
          13 -> {
            tokenField = d.decodeNullableSerializableElement(descriptor, 13, String.serializer(), tokenField)
            bitMask0 = bitMask0 or 0x2000
          }
          14 -> {
            extras = d.decodeNullableSerializableElement(descriptor, 14, kotlinx.serialization.builtins.MapSerializer(String.serializer(), String.serializer()), extras)
            bitMask0 = bitMask0 or 0x4000
          }
          15 -> {
            projectId = d.decodeNullableSerializableElement(descriptor, 15, String.serializer(), projectId)
            bitMask0 = bitMask0 or 0x8000
          }
          16 -> {
            enabled = d.decodeNullableSerializableElement(descriptor, 16, Boolean.serializer(), enabled)
            bitMask0 = bitMask0 or 0x10000
          }
          else -> throw kotlinx.serialization.UnknownFieldException(index)
        }
      }
    }
    // Closes the structure opened above on both paths, before SessionInfo is built.
    d.endStructure(descriptor)
    // Fields that were never read reach the constructor as null, or as false for active, with
    // their mask bit clear.
    return com.jetbrains.codeWithMe.connection.SessionInfo(bitMask0, projectName, name, kind, alias, comment, clientId, deprecatedClientId, active, roles, policy, checksums, features, readOnly, tokenField, extras, projectId, enabled, null)
  }

  /**
   * Opens a structure with the same descriptor, lets SessionInfo.write emit the elements into it,
   * then closes it; the begin and end calls must bracket the write.
   */
  override fun serialize(encoder: kotlinx.serialization.encoding.Encoder, value: SessionInfo) {
    val d = encoder.beginStructure(descriptor)
    com.jetbrains.codeWithMe.connection.SessionInfo.write(value, d, descriptor)
    d.endStructure(descriptor)
  }

}
