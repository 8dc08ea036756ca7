/*
 * Describes the 17 elements of ConnectionParams for kotlinx serialization, reads them back from a
 * decoder, and hands writing to ConnectionParams.writeSelf. The object's init block runs first: it
 * unpacks a table of up to 21 strings, then fills the descriptor's serial name and element names
 * through decrypt, which decodes table entries and caches them. The element order in the
 * descriptor, in childSerializers and in deserialize must stay the same. deserialize collects each
 * decoded value in a local and records a bit per element before calling the ConnectionParams
 * constructor.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.config

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder.Companion.DECODE_DONE
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashMapSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

// Serializer for ConnectionParams; serial names come from a packed string table.
@OptIn(InternalSerializationApi::class)
object ConnectionParamsSerializer : GeneratedSerializer<ConnectionParams> {
  /**
   * Assigned once, at the end of init, after the string table and cache exist. It holds 17
   * elements whose indices 0 to 16 match childSerializers and the element indices used in
   * deserialize.
   */
  override val descriptor: SerialDescriptor
  /**
   * Passed as the seed argument to every decrypt call; toInt keeps only its low 32 bits.
   */
  private val keySeed: Long = 117678156403112L
  /**
   * Unpacked entries, indexed by the slot decrypt computes. It must be filled before the first
   * decrypt call, or the lateinit read throws.
   */
  private lateinit var strings: Array<String?>
  /**
   * Same size as strings; a slot stays null until decrypt first decodes it, and later calls reuse
   * the stored String.
   */
  private lateinit var cache: Array<String?>

  /**
   * Entry i serializes descriptor element i. The nullable wrappers are on exactly the elements
   * that deserialize reads with decodeNullableSerializableElement (3, 4 and 8 to 16), so both
   * lists must change together.
   */
  override fun childSerializers(): Array<KSerializer<*>> = arrayOf(
    String.serializer(),
    String.serializer(),
    ConnectionKind.serializer(),
    String.serializer().nullable,
    String.serializer().nullable,
    EndpointSerializer,
    EndpointSerializer,
    Boolean.serializer(),
    ArrayListSerializer(EndpointSerializer).nullable,
    EndpointSerializer.nullable,
    ClientConfigSerializer.nullable,
    LinkedHashSetSerializer(Platform.serializer()).nullable,
    Boolean.serializer().nullable,
    String.serializer().nullable,
    LinkedHashMapSerializer(String.serializer(), String.serializer()).nullable,
    String.serializer().nullable,
    Boolean.serializer().nullable
  )

  /**
   * Reads the structure in one of two ways: all 17 elements in order, or a loop over whatever
   * indices the decoder reports. Both paths end with the same locals and the same presence mask
   * for the constructor.
   */
  override fun deserialize(decoder: Decoder): ConnectionParams {
    // Keeps the indexed loop running; only a DECODE_DONE index clears it.
    var cb = true
    // When non-zero, the sequential path is taken whatever the decoder says, and endStructure is
    // skipped at the end.
    val flag = Endpoint.controlFlag()
    // Presence mask in which element i sets bit 1 shl i. For example, element 3 sets 8 and element
    // 16 sets 65536; a full sequential read leaves 131071 (bits 0 to 16).
    var cother = 0
    var code: String? = null
    var link: String? = null
    var scheme: ConnectionKind? = null
    var prefix: String? = null
    var suffix: String? = null
    var clientSourceEp: Endpoint? = null
    var serverSourceEp: Endpoint? = null
    var reversed = false
    var connect: List<Endpoint>? = null
    var disconnect: Endpoint? = null
    var config: ClientConfig? = null
    var platforms: Set<Platform>? = null
    var noConnect: Boolean? = null
    var _projectPath: String? = null
    var env: Map<String, String>? = null
    var projectHash: String? = null
    var init_lock: Boolean? = null
    // Every element read below goes through this composite decoder, and only this one is ended in
    // the flag check further down.
    val decoder1 = decoder.beginStructure(descriptor)
    // decodeSequentially lets a decoder promise that every element comes in index order, so no
    // indices are read on this path.
    if (flag != 0 || decoder1.decodeSequentially()) {
      code = decoder1.decodeStringElement(descriptor, 0)
      cother = cother or 1
      link = decoder1.decodeStringElement(descriptor, 1)
      cother = cother or 2
      // The current local is passed as the previous value. On this path it is still null, because
      // each element is read exactly once.
      scheme = decoder1.decodeSerializableElement(descriptor, 2, ConnectionKind.serializer(), scheme)
      cother = cother or 4
      prefix = decoder1.decodeNullableSerializableElement(descriptor, 3, String.serializer(), prefix)
      cother = cother or 8
      suffix = decoder1.decodeNullableSerializableElement(descriptor, 4, String.serializer(), suffix)
      cother = cother or 16
      clientSourceEp = decoder1.decodeSerializableElement(descriptor, 5, EndpointSerializer, clientSourceEp)
      cother = cother or 32
      serverSourceEp = decoder1.decodeSerializableElement(descriptor, 6, EndpointSerializer, serverSourceEp)
      cother = cother or 64
      // Boolean and String elements are read directly with no previous value; a later read simply
      // overwrites the local.
      reversed = decoder1.decodeBooleanElement(descriptor, 7)
      cother = cother or 128
      connect = decoder1.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(EndpointSerializer), connect)
      cother = cother or 256
      disconnect = decoder1.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, disconnect)
      cother = cother or 512
      config = decoder1.decodeNullableSerializableElement(descriptor, 10, ClientConfigSerializer, config)
      cother = cother or 1024
      platforms = decoder1.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Platform.serializer()), platforms)
      cother = cother or 2048
      noConnect = decoder1.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), noConnect)
      cother = cother or 4096
      _projectPath = decoder1.decodeNullableSerializableElement(descriptor, 13, String.serializer(), _projectPath)
      cother = cother or 8192
      env = decoder1.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(String.serializer(), String.serializer()), env)
      cother = cother or 16384
      projectHash = decoder1.decodeNullableSerializableElement(descriptor, 15, String.serializer(), projectHash)
      cother = cother or 32768
      init_lock = decoder1.decodeNullableSerializableElement(descriptor, 16, Boolean.serializer(), init_lock)
      cother = cother or 65536
      // Runs only when the control flag forced this path, so it never runs after a decoder chose
      // sequential reading itself.
      if (flag != 0) {
        // With a non-zero control flag one more index is read and the structure stays open
        decoder1.decodeElementIndex(descriptor)
      }
    } else {
      // Indices may arrive in any order, may repeat or may be missing. A repeated index overwrites
      // the local and sets the same bit again, and a missing one leaves its local at the initial
      // value and its bit clear.
      while (cb) {
        // Any value other than DECODE_DONE or 0 to 16 ends in the UnknownFieldException branch.
        val cindex = decoder1.decodeElementIndex(descriptor)
        when (cindex) {
          DECODE_DONE -> cb = false
          0 -> {
            code = decoder1.decodeStringElement(descriptor, 0)
            cother = cother or 1
          }
          1 -> {
            link = decoder1.decodeStringElement(descriptor, 1)
            cother = cother or 2
          }
          2 -> {
            scheme = decoder1.decodeSerializableElement(descriptor, 2, ConnectionKind.serializer(), scheme)
            cother = cother or 4
          }
          3 -> {
            prefix = decoder1.decodeNullableSerializableElement(descriptor, 3, String.serializer(), prefix)
            cother = cother or 8
          }
          4 -> {
            suffix = decoder1.decodeNullableSerializableElement(descriptor, 4, String.serializer(), suffix)
            cother = cother or 16
          }
          5 -> {
            clientSourceEp = decoder1.decodeSerializableElement(descriptor, 5, EndpointSerializer, clientSourceEp)
            cother = cother or 32
          }
          6 -> {
            serverSourceEp = decoder1.decodeSerializableElement(descriptor, 6, EndpointSerializer, serverSourceEp)
            cother = cother or 64
          }
          7 -> {
            reversed = decoder1.decodeBooleanElement(descriptor, 7)
            cother = cother or 128
          }
          8 -> {
            connect = decoder1.decodeNullableSerializableElement(descriptor, 8, ArrayListSerializer(EndpointSerializer), connect)
            cother = cother or 256
          }
          9 -> {
            disconnect = decoder1.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, disconnect)
            cother = cother or 512
          }
          10 -> {
            config = decoder1.decodeNullableSerializableElement(descriptor, 10, ClientConfigSerializer, config)
            cother = cother or 1024
          }
          11 -> {
            platforms = decoder1.decodeNullableSerializableElement(descriptor, 11, LinkedHashSetSerializer(Platform.serializer()), platforms)
            cother = cother or 2048
          }
          12 -> {
            noConnect = decoder1.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), noConnect)
            cother = cother or 4096
          }
          13 -> {
            _projectPath = decoder1.decodeNullableSerializableElement(descriptor, 13, String.serializer(), _projectPath)
            cother = cother or 8192
          }
          14 -> {
            env = decoder1.decodeNullableSerializableElement(descriptor, 14, LinkedHashMapSerializer(String.serializer(), String.serializer()), env)
            cother = cother or 16384
          }
          15 -> {
            projectHash = decoder1.decodeNullableSerializableElement(descriptor, 15, String.serializer(), projectHash)
            cother = cother or 32768
          }
          16 -> {
            init_lock = decoder1.decodeNullableSerializableElement(descriptor, 16, Boolean.serializer(), init_lock)
            cother = cother or 65536
          }
          else -> throw unwrap(UnknownFieldException(cindex))
        }
      }
    }
    // Matches the earlier choice: with a non-zero flag the structure is left open for the caller.
    if (flag == 0) {
      decoder1.endStructure(descriptor)
    }
    // Arguments follow the order of the mask, then elements 0 to 16, then a trailing null.
    // Elements that were never read are passed as null, or as false for the reversed flag.
    return ConnectionParams(
      cother,
      code,
      link,
      scheme,
      prefix,
      suffix,
      clientSourceEp,
      serverSourceEp,
      reversed,
      connect,
      disconnect,
      config,
      platforms,
      noConnect,
      _projectPath,
      env,
      projectHash,
      init_lock,
      null
    )
  }

  /**
   * Opens the structure, lets ConnectionParams.writeSelf write the elements against this
   * descriptor, then closes it; the begin and end calls must stay paired around the write.
   */
  override fun serialize(encoder: Encoder, value: ConnectionParams) {
    val encoder1 = encoder.beginStructure(descriptor)
    ConnectionParams.writeSelf(value, encoder1, descriptor)
    encoder1.endStructure(descriptor)
  }

  /**
   * Returns its argument unchanged, so the indexed loop throws the exception as it was created.
   */
  private fun unwrap(se: UnknownFieldException): UnknownFieldException {
    return se
  }

  // Resolves an entry of the packed string table and caches it.
  private fun decrypt(id: Int, salt: Int, seed: Int): String {
    // Mixes the id with the seed and a fixed constant, and keeps the low 16 bits as the index. A
    // slot of 21 or more is out of range for both arrays.
    val slot = (id xor seed xor 0x5e2d) and 0xffff
    // The string is decoded only on a cache miss. Afterwards every call for the same slot returns
    // the cached, interned instance.
    if (cache[slot] == null) {
      val chars = strings[slot]!!.toCharArray()
      // The low byte of the stored entry's first char picks the offset. The first char is itself
      // transformed in the loop below, but the offset depends on its stored value.
      val offset = when (chars[0].code and 0xff) {
        0 -> 97
        1 -> 141
        2 -> 17
        3 -> 91
        4 -> 60
        5 -> 45
        6 -> 73
        7 -> 137
        8 -> 179
        9 -> 210
        10 -> 245
        11 -> 253
        12 -> 116
        13 -> 68
        14 -> 59
        15 -> 139
        16 -> 255
        17 -> 200
        18 -> 37
        19 -> 13
        20 -> 34
        21 -> 69
        22 -> 26
        23 -> 109
        24 -> 131
        25 -> 121
        26 -> 58
        27 -> 39
        28 -> 184
        29 -> 20
        30 -> 92
        31 -> 52
        32 -> 126
        33 -> 250
        34 -> 216
        35 -> 114
        36 -> 74
        37 -> 189
        38 -> 129
        39 -> 31
        40 -> 247
        41 -> 165
        42 -> 117
        43 -> 10
        44 -> 134
        45 -> 146
        46 -> 120
        47 -> 155
        48 -> 55
        49 -> 75
        50 -> 224
        51 -> 194
        52 -> 106
        53 -> 229
        54 -> 244
        55 -> 112
        56 -> 130
        57 -> 77
        58 -> 81
        59 -> 149
        60 -> 158
        61 -> 101
        62 -> 125
        63 -> 65
        64 -> 54
        65 -> 9
        66 -> 41
        67 -> 1
        68 -> 188
        69 -> 196
        70 -> 191
        71 -> 160
        72 -> 211
        73 -> 25
        74 -> 61
        75 -> 190
        76 -> 226
        77 -> 231
        78 -> 251
        79 -> 156
        80 -> 111
        81 -> 241
        82 -> 162
        83 -> 159
        84 -> 115
        85 -> 21
        86 -> 136
        87 -> 249
        88 -> 42
        89 -> 215
        90 -> 153
        91 -> 177
        92 -> 239
        93 -> 172
        94 -> 233
        95 -> 66
        96 -> 127
        97 -> 198
        98 -> 96
        99 -> 142
        100 -> 83
        101 -> 148
        102 -> 82
        103 -> 123
        104 -> 105
        105 -> 84
        106 -> 175
        107 -> 36
        108 -> 234
        109 -> 46
        110 -> 150
        111 -> 171
        112 -> 219
        113 -> 5
        114 -> 29
        115 -> 197
        116 -> 207
        117 -> 79
        118 -> 18
        119 -> 2
        120 -> 80
        121 -> 93
        122 -> 254
        123 -> 252
        124 -> 140
        125 -> 95
        126 -> 138
        127 -> 4
        128 -> 85
        129 -> 166
        130 -> 187
        131 -> 213
        132 -> 53
        133 -> 173
        134 -> 22
        135 -> 43
        136 -> 157
        137 -> 88
        138 -> 206
        139 -> 132
        140 -> 35
        141 -> 135
        142 -> 33
        143 -> 107
        144 -> 230
        145 -> 102
        146 -> 86
        147 -> 242
        148 -> 12
        149 -> 99
        150 -> 63
        151 -> 192
        152 -> 0
        153 -> 169
        154 -> 15
        155 -> 178
        156 -> 185
        157 -> 143
        158 -> 223
        159 -> 151
        160 -> 23
        161 -> 87
        162 -> 221
        163 -> 248
        164 -> 174
        165 -> 203
        166 -> 154
        167 -> 110
        168 -> 50
        169 -> 16
        170 -> 70
        171 -> 44
        172 -> 243
        173 -> 238
        174 -> 38
        175 -> 201
        176 -> 232
        177 -> 119
        178 -> 118
        179 -> 176
        180 -> 222
        181 -> 235
        182 -> 72
        183 -> 214
        184 -> 128
        185 -> 145
        186 -> 100
        187 -> 164
        188 -> 27
        189 -> 6
        190 -> 67
        191 -> 163
        192 -> 204
        193 -> 217
        194 -> 108
        195 -> 181
        196 -> 144
        197 -> 246
        198 -> 209
        199 -> 62
        200 -> 89
        201 -> 183
        202 -> 218
        203 -> 212
        204 -> 205
        205 -> 11
        206 -> 193
        207 -> 90
        208 -> 103
        209 -> 180
        210 -> 71
        211 -> 147
        212 -> 236
        213 -> 225
        214 -> 49
        215 -> 237
        216 -> 170
        217 -> 124
        218 -> 199
        219 -> 28
        220 -> 51
        221 -> 7
        222 -> 240
        223 -> 161
        224 -> 113
        225 -> 122
        226 -> 3
        227 -> 76
        228 -> 182
        229 -> 57
        230 -> 48
        231 -> 78
        232 -> 168
        233 -> 56
        234 -> 220
        235 -> 14
        236 -> 195
        237 -> 186
        238 -> 98
        239 -> 19
        240 -> 152
        241 -> 30
        242 -> 228
        243 -> 208
        244 -> 40
        245 -> 47
        246 -> 94
        247 -> 32
        248 -> 64
        249 -> 227
        250 -> 202
        251 -> 133
        252 -> 167
        253 -> 24
        254 -> 8
        else -> 104
      }
      // The low byte of this key drives even-indexed chars, and the next byte drives odd-indexed
      // chars.
      val key = salt xor seed
      // Subtracts the offset and wraps into 0 to 255. For example, a low byte of 16 with offset 97
      // gives -81, which becomes 175.
      var evenKey = (key and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((key and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use two separate running keys, so each key changes only every
      // second char.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The next key is the current byte rotated right by three bits within 8 bits, XORed with
          // the char just decoded and masked to a byte. The result therefore depends on every
          // earlier decoded char at the same parity.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Interning makes repeated lookups of equal text share one String instance.
      cache[slot] = String(chars).intern()
    }
    return cache[slot]!!
  }

  /**
   * Order matters here: strings and cache are assigned before the first decrypt call, and
   * descriptor is assigned last.
   */
  init {
    // Unpacks the string table from two length-prefixed blocks.
    val maxStrCount = 21
    val strings_ = arrayOfNulls<String>(maxStrCount)
    var strCount = 0
    var curs = ""
    var mark: Int = curs.length
    // Length of the entry being read. The first entry of each block has a fixed length, and each
    // later length is read from the char that follows the previous entry.
    var delimCh = 7
    var startIdx = -1
    // Base key for the current block; it changes when the second block starts, so the two blocks
    // are unmasked with different values.
    var keyCode = 105
    var lastBlock = false
    while (true) {
      // Skips the length char that was read on the previous pass; at the start of a block it moves
      // from -1 to 0.
      startIdx++
      val clearStr = curs.substring(startIdx, startIdx + delimCh).toCharArray()
      var idx = 0
      do {
        // The mask repeats every seven chars and is XORed with the block key before being applied
        // to each char.
        val mask = when (idx % 7) {
          0 -> 2
          1 -> 116
          2 -> 67
          3 -> 123
          4 -> 117
          5 -> 84
          else -> 72
        }
        clearStr[idx] = (clearStr[idx].code xor (keyCode xor mask)).toChar()
        idx++
      } while (idx < clearStr.size)
      // Entries are stored in the order they are unpacked, and that order is the slot numbering
      // that decrypt uses.
      strings_[strCount++] = String(clearStr).intern()
      startIdx += delimCh
      // Still inside the current block: the char at the new position is the next entry's length.
      if (startIdx < mark) {
        delimCh = curs[startIdx].code
        continue
      }
      // The second block has just run out, so unpacking ends.
      if (lastBlock) {
        break
      }
      lastBlock = true
      // Switches to the second block. It starts with a length of 10 ('\n'), a fresh position of -1
      // and its own base key, and the same loop then reads it.
      curs = ""
      mark = curs.length
      delimCh = '\n'.code
      startIdx = -1
      keyCode = 110
    }
    strings = strings_
    cache = arrayOfNulls<String>(maxStrCount)
    // The serial name comes from the table, this object is the generated serializer, and 17 is the
    // number of elements added below.
    val originalDescriptor = PluginGeneratedSerialDescriptor(
      decrypt(347466570 - 23492, -347466570 - -12180, keySeed.toInt()),
      this,
      17
    )
    // Each name is added in index order. The flag marks the element as optional: true for 3, 4 and
    // 7 to 16, and false for 0, 1, 2, 5 and 6, the elements whose locals start as null and are
    // read without a nullable wrapper.
    originalDescriptor.addElement(decrypt(347466570 - 23497, -347466570 - -18097, keySeed.toInt()), false)
    originalDescriptor.addElement(decrypt(347466570 - 23498, 347466570 + 3397, keySeed.toInt()), false)
    originalDescriptor.addElement(decrypt(347466570 - 23495, -347466570 - -17607, keySeed.toInt()), false)
    originalDescriptor.addElement(decrypt(347466570 - 23496, -347466570 - -14051, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23485, 347466570 - 721, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23486, 347466570 - 24059, keySeed.toInt()), false)
    originalDescriptor.addElement(decrypt(347466570 - 23483, 347466570 - 23855, keySeed.toInt()), false)
    originalDescriptor.addElement(decrypt(347466570 - 23484, -347466570 - -24561, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23489, -347466570 - -11953, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23490, 347466570 - 5985, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23487, -347466570 - -18258, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23488, -347466570 - 3169, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23477, 347466570 - 20045, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23478, 347466570 - 7346, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23475, -347466570 - -2176, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23476, 347466570 + 4166, keySeed.toInt()), true)
    originalDescriptor.addElement(decrypt(347466570 - 23481, -347466570 - -19617, keySeed.toInt()), true)
    // The descriptor is published only after all 17 elements have been added.
    descriptor = originalDescriptor
  }
}
