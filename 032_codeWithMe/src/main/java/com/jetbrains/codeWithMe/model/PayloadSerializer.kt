/*
 * Converts Payload values to and from a kotlinx.serialization structure of sixteen indexed
 * elements. When the object is first used, init fills a string table and asks decodeString for the
 * serial name and each element name, so descriptor is complete before serialize or deserialize can
 * run. deserialize gathers each element into its own local variable and sets one bit per index it
 * sees, then passes that mask and the values to the Payload constructor. serialize hands element
 * writing to Payload.write. The index order in childSerializers, the descriptor and deserialize
 * must stay in step.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)

package com.jetbrains.codeWithMe.model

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
import kotlinx.serialization.internal.SerializationConstructorMarker
import kotlinx.serialization.internal.StringSerializer

/**
 * [KSerializer] for [Payload].
 */
object PayloadSerializer : GeneratedSerializer<Payload> {
  private fun identity(e: UnknownFieldException): UnknownFieldException = e
  override fun typeParametersSerializers(): Array<KSerializer<*>> = super.typeParametersSerializers()
  /**
   * Raw table built once in init and read by decodeString at a computed slot; decodeString uses
   * !!, so the slot it picks must have been filled here.
   */
  private val strings: Array<String?>

  /**
   * Holds decodeString results in the same slots as strings, so each entry is transformed only
   * once; with twenty slots, a computed key must fall in 0..19.
   */
  private val stringCache: Array<String?> = arrayOfNulls(20)

  /**
   * Assigned once, at the end of init, after all sixteen elements have been added.
   */
  override val descriptor: SerialDescriptor

  init {
    // The serial name and the element names are stored encrypted and decoded here once.
    strings = arrayOfNulls<String>(20).let { array ->
      var manifest = ""
      // key is the XOR key for the current manifest, and offset is the length of the next chunk;
      // position is the read cursor, index is the next free slot in the array, and secondPart
      // records whether the second manifest has started.
      var key = 11
      var offset = 7
      var position = -1
      var index = 0
      var secondPart = false
      while (true) {
        // Moving past the length character (or from -1 to 0 at the start) puts position on the
        // first character of the chunk; for example, the first chunk of the first part covers
        // positions 0 to 6.
        position++
        val next = manifest.substring(position, position + offset).toCharArray()
        var i = 0
        do {
          // The mask repeats every seven characters, and each character is XORed with key XOR
          // mask, so the same key gives a different value at each position in the cycle.
          val mask = when (i % 7) {
            0 -> 62
            1 -> 107
            2 -> 13
            3 -> 92
            4 -> 107
            5 -> 87
            else -> 74
          }
          next[i] = (next[i].code xor (key xor mask)).toChar()
          i++
        } while (i < next.size)
        // Each decoded chunk fills the next slot in order, so the slot number is the chunk's place
        // across both manifests.
        array[index++] = String(next).intern()
        // After the chunk, position points at a character whose code gives the length of the next
        // chunk.
        position += offset
        // If more data remains, read the next length; when the first manifest runs out, restart on
        // the second one with its own key and a first length of 23; when the second one runs out,
        // stop.
        when {
          position < manifest.length -> offset = manifest[position].code
          !secondPart -> {
            manifest = ""
            key = 116
            offset = 23
            position = -1
            secondPart = true
          }
          else -> break
        }
      }
      array
    }
    // toInt keeps only the low 32 bits of the Long; the result is shared by every decodeString
    // call below.
    val salt = 122477825457563L.toInt()
    // The serial name comes from the table, this serializer is passed as the generated serializer
    // for the descriptor, and 16 is the element count the addElement calls below must match.
    val pluginDescriptor = PluginGeneratedSerialDescriptor(
      decodeString(-1756947755, 1756952221, salt),
      this,
      16
    )
    // Elements get indices 0 to 15 in call order, and the Boolean marks an element as optional, so
    // it may be missing from input. Here 2, 3, 8, 10, 11, 13, 14 and 15 are optional, while 6 and
    // 7 are nullable but still required.
    pluginDescriptor.addElement(decodeString(-1756947758, -1756934154, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947757, -1756950031, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947760, -1756931900, salt), true)
    pluginDescriptor.addElement(decodeString(-1756947759, -1756930579, salt), true)
    pluginDescriptor.addElement(decodeString(-1756947746, -1756932999, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947745, 1756929850, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947748, 1756925331, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947747, 1756951306, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947750, 1756931656, salt), true)
    pluginDescriptor.addElement(decodeString(-1756947749, 1756936585, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947752, -1756935133, salt), true)
    pluginDescriptor.addElement(decodeString(-1756947751, -1756936019, salt), true)
    pluginDescriptor.addElement(decodeString(-1756947770, 1756950126, salt), false)
    pluginDescriptor.addElement(decodeString(-1756947769, -1756948920, salt), true)
    pluginDescriptor.addElement(decodeString(-1756947772, 1756951096, salt), true)
    pluginDescriptor.addElement(decodeString(-1756947771, 1756929104, salt), true)
    descriptor = pluginDescriptor
  }

  /**
   * Gives one serializer per element index. The nullable wrappers match the nullable decode calls
   * in deserialize, index 9 is a list and index 12 is an insertion-ordered set.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    val serializers = arrayOfNulls<KSerializer<*>>(16)
    serializers[0] = StringSerializer
    serializers[1] = StringSerializer
    serializers[2] = EndpointSerializers.nullable
    serializers[3] = EndpointSerializers.nullable
    serializers[4] = StringSerializer
    serializers[5] = StringSerializer
    serializers[6] = StringSerializer.nullable
    serializers[7] = StringSerializer.nullable
    serializers[8] = ExtrasSerializer.nullable
    serializers[9] = ArrayListSerializer(EndpointSerializers)
    serializers[10] = EndpointSerializers.nullable
    // Index 11 uses Flags as its serializer, and deserialize stores the result as an Ident.
    serializers[11] = Flags.nullable
    serializers[12] = LinkedHashSetSerializer(ComponentSpec.serializer())
    serializers[13] = StringSerializer.nullable
    serializers[14] = StringSerializer.nullable
    serializers[15] = EndpointSerializers.nullable
    @Suppress("UNCHECKED_CAST")
    return serializers as Array<KSerializer<*>>
  }

  override fun deserialize(decoder: Decoder): Payload {
    val descriptor = this.descriptor
    // Bit i is set when element i is read; for example, a structure that holds only indices 0 and
    // 9 gives 1 or 512 = 513, which is passed as the first constructor argument.
    var mask = 0
    var text0: String? = null
    var text1: String? = null
    var link2: ChainLink? = null
    var link3: ChainLink? = null
    var text4: String? = null
    var text5: String? = null
    var optionalText6: String? = null
    var optionalText7: String? = null
    var extras8: Extras? = null
    var links9: List<ChainLink>? = null
    var link10: ChainLink? = null
    var ident11: Ident? = null
    var components12: Set<ComponentSpec>? = null
    var optionalText13: String? = null
    var optionalText14: String? = null
    var link15: ChainLink? = null
    // Every element read goes through this composite decoder, and it must be closed with
    // endStructure once reading is done.
    val beginStructure = decoder.beginStructure(descriptor)
    // When the format reports sequential decoding, all sixteen elements are read straight through
    // with no index lookup.
    if (beginStructure.decodeSequentially()) {
      // every element is present, in declaration order
      text0 = beginStructure.decodeStringElement(descriptor, 0)
      text1 = beginStructure.decodeStringElement(descriptor, 1)
      // The previous value, still null here, is passed as the old value the element decoder may
      // take into account.
      link2 = beginStructure.decodeNullableSerializableElement(descriptor, 2, EndpointSerializers, link2)
      link3 = beginStructure.decodeNullableSerializableElement(descriptor, 3, EndpointSerializers, link3)
      text4 = beginStructure.decodeStringElement(descriptor, 4)
      text5 = beginStructure.decodeStringElement(descriptor, 5)
      optionalText6 = beginStructure.decodeNullableSerializableElement(descriptor, 6, StringSerializer, optionalText6)
      optionalText7 = beginStructure.decodeNullableSerializableElement(descriptor, 7, StringSerializer, optionalText7)
      extras8 = beginStructure.decodeNullableSerializableElement(descriptor, 8, ExtrasSerializer, extras8)
      links9 = beginStructure.decodeSerializableElement(
        descriptor,
        9,
        ArrayListSerializer(EndpointSerializers),
        links9
      )
      link10 = beginStructure.decodeNullableSerializableElement(descriptor, 10, EndpointSerializers, link10)
      ident11 = beginStructure.decodeNullableSerializableElement(descriptor, 11, Flags, ident11)
      components12 = beginStructure.decodeSerializableElement(
        descriptor,
        12,
        LinkedHashSetSerializer(ComponentSpec.serializer()),
        components12
      )
      optionalText13 = beginStructure.decodeNullableSerializableElement(descriptor, 13, StringSerializer, optionalText13)
      optionalText14 = beginStructure.decodeNullableSerializableElement(descriptor, 14, StringSerializer, optionalText14)
      link15 = beginStructure.decodeNullableSerializableElement(descriptor, 15, EndpointSerializers, link15)
      // 65535 is 2^16 - 1, which sets all sixteen presence bits at once because every element was
      // read.
      mask = mask or 65535
    } else {
      var loop = true
      while (loop) {
        // Each index read from input selects one branch. DECODE_DONE ends the loop and any index
        // outside 0..15 throws UnknownFieldException. A repeated index sets the same bit again and
        // overwrites the variable, passing the earlier value as the old value.
        when (val decodeElementIndex = beginStructure.decodeElementIndex(descriptor)) {
          CompositeDecoder.DECODE_DONE -> loop = false
          0 -> {
            mask = mask or 1
            text0 = beginStructure.decodeStringElement(descriptor, 0)
          }
          1 -> {
            mask = mask or 2
            text1 = beginStructure.decodeStringElement(descriptor, 1)
          }
          2 -> {
            mask = mask or 4
            link2 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              2,
              EndpointSerializers,
              link2
            )
          }
          3 -> {
            mask = mask or 8
            link3 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              3,
              EndpointSerializers,
              link3
            )
          }
          4 -> {
            mask = mask or 16
            text4 = beginStructure.decodeStringElement(descriptor, 4)
          }
          5 -> {
            mask = mask or 32
            text5 = beginStructure.decodeStringElement(descriptor, 5)
          }
          6 -> {
            mask = mask or 64
            optionalText6 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              6,
              StringSerializer,
              optionalText6
            )
          }
          7 -> {
            mask = mask or 128
            optionalText7 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              7,
              StringSerializer,
              optionalText7
            )
          }
          8 -> {
            mask = mask or 256
            extras8 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              8,
              ExtrasSerializer,
              extras8
            )
          }
          9 -> {
            mask = mask or 512
            links9 = beginStructure.decodeSerializableElement(
              descriptor,
              9,
              ArrayListSerializer(EndpointSerializers),
              links9
            )
          }
          10 -> {
            mask = mask or 1024
            link10 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              10,
              EndpointSerializers,
              link10
            )
          }
          11 -> {
            mask = mask or 2048
            ident11 = beginStructure.decodeNullableSerializableElement(descriptor, 11, Flags, ident11)
          }
          12 -> {
            mask = mask or 4096
            components12 = beginStructure.decodeSerializableElement(
              descriptor,
              12,
              LinkedHashSetSerializer(ComponentSpec.serializer()),
              components12
            )
          }
          13 -> {
            mask = mask or 8192
            optionalText13 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              13,
              StringSerializer,
              optionalText13
            )
          }
          14 -> {
            mask = mask or 16384
            optionalText14 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              14,
              StringSerializer,
              optionalText14
            )
          }
          15 -> {
            mask = mask or 32768
            link15 = beginStructure.decodeNullableSerializableElement(
              descriptor,
              15,
              EndpointSerializers,
              link15
            )
          }
          else -> throw UnknownFieldException(decodeElementIndex)
        }
      }
    }
    // Closes the structure only after every element has been consumed, in either decoding mode.
    beginStructure.endStructure(descriptor)
    // Arguments follow the mask in index order 0 to 15, and the trailing null
    // SerializationConstructorMarker selects the constructor that takes the mask.
    return Payload(
      mask,
      text0,
      text1,
      link2,
      link3,
      text4,
      text5,
      optionalText6,
      optionalText7,
      extras8,
      links9,
      link10,
      ident11,
      components12,
      optionalText13,
      optionalText14,
      link15,
      null as SerializationConstructorMarker?
    )
  }

  /**
   * Payload.write emits the elements between beginStructure and endStructure, using this same
   * descriptor so the indices match deserialize.
   */
  override fun serialize(encoder: Encoder, value: Payload) {
    val descriptor = this.descriptor
    val beginStructure = encoder.beginStructure(descriptor)
    Payload.write(value, beginStructure, descriptor)
    beginStructure.endStructure(descriptor)
  }

  /**
   * offset chooses the slot through key, and length supplies the two starting bytes of the running
   * keys. The result is cached, so later calls with the same slot return the same interned string.
   */
  private fun decodeString(offset: Int, length: Int, salt: Int): String {
    val key = (0x674D xor salt xor offset) and 0xFFFF
    if (stringCache[key] == null) {
      val array = strings[key]!!.toCharArray()
      // k comes from a fixed 256-entry lookup on the low byte of the entry's first character and
      // is subtracted from both starting bytes below.
      val k = when (array[0].code and 255) {
        0 -> 247
        1 -> 222
        2 -> 229
        3 -> 145
        4 -> 245
        5 -> 148
        6 -> 31
        7 -> 104
        8 -> 237
        9 -> 158
        10 -> 173
        11 -> 106
        12 -> 224
        13 -> 128
        14 -> 194
        15 -> 3
        16 -> 121
        17 -> 111
        18 -> 244
        19 -> 61
        20 -> 122
        21 -> 53
        22 -> 8
        23 -> 200
        24 -> 175
        25 -> 37
        26 -> 228
        27 -> 178
        28 -> 113
        29 -> 192
        30 -> 98
        31 -> 206
        32 -> 116
        33 -> 249
        34 -> 174
        35 -> 110
        36 -> 1
        37 -> 57
        38 -> 142
        39 -> 179
        40 -> 85
        41 -> 96
        42 -> 191
        43 -> 156
        44 -> 189
        45 -> 90
        46 -> 105
        47 -> 47
        48 -> 88
        49 -> 12
        50 -> 152
        51 -> 160
        52 -> 182
        53 -> 159
        54 -> 227
        55 -> 82
        56 -> 83
        57 -> 226
        58 -> 220
        59 -> 63
        60 -> 22
        61 -> 102
        62 -> 48
        63 -> 184
        64 -> 15
        65 -> 80
        66 -> 170
        67 -> 190
        68 -> 29
        69 -> 196
        70 -> 69
        71 -> 195
        72 -> 250
        73 -> 64
        74 -> 151
        75 -> 180
        76 -> 209
        77 -> 153
        78 -> 49
        79 -> 17
        80 -> 30
        81 -> 26
        82 -> 10
        83 -> 183
        84 -> 239
        85 -> 25
        86 -> 137
        87 -> 130
        88 -> 141
        89 -> 215
        90 -> 205
        91 -> 208
        92 -> 95
        93 -> 7
        94 -> 238
        95 -> 214
        96 -> 43
        97 -> 123
        98 -> 202
        99 -> 81
        100 -> 20
        101 -> 13
        102 -> 68
        103 -> 62
        104 -> 28
        105 -> 188
        106 -> 176
        107 -> 118
        108 -> 87
        109 -> 91
        110 -> 120
        111 -> 186
        112 -> 232
        113 -> 165
        114 -> 212
        115 -> 132
        116 -> 198
        117 -> 157
        118 -> 140
        119 -> 66
        120 -> 56
        121 -> 203
        122 -> 100
        123 -> 97
        124 -> 50
        125 -> 107
        126 -> 217
        127 -> 166
        128 -> 162
        129 -> 0
        130 -> 33
        131 -> 52
        132 -> 65
        133 -> 73
        134 -> 163
        135 -> 40
        136 -> 94
        137 -> 42
        138 -> 74
        139 -> 252
        140 -> 18
        141 -> 24
        142 -> 67
        143 -> 46
        144 -> 51
        145 -> 36
        146 -> 134
        147 -> 59
        148 -> 101
        149 -> 109
        150 -> 21
        151 -> 27
        152 -> 84
        153 -> 35
        154 -> 223
        155 -> 72
        156 -> 4
        157 -> 210
        158 -> 144
        159 -> 154
        160 -> 143
        161 -> 207
        162 -> 93
        163 -> 233
        164 -> 16
        165 -> 124
        166 -> 32
        167 -> 23
        168 -> 127
        169 -> 219
        170 -> 133
        171 -> 241
        172 -> 19
        173 -> 172
        174 -> 234
        175 -> 112
        176 -> 131
        177 -> 181
        178 -> 115
        179 -> 248
        180 -> 254
        181 -> 89
        182 -> 6
        183 -> 119
        184 -> 129
        185 -> 164
        186 -> 71
        187 -> 41
        188 -> 230
        189 -> 147
        190 -> 236
        191 -> 125
        192 -> 11
        193 -> 103
        194 -> 44
        195 -> 139
        196 -> 177
        197 -> 58
        198 -> 168
        199 -> 199
        200 -> 70
        201 -> 225
        202 -> 108
        203 -> 187
        204 -> 60
        205 -> 76
        206 -> 240
        207 -> 231
        208 -> 253
        209 -> 255
        210 -> 136
        211 -> 14
        212 -> 213
        213 -> 34
        214 -> 243
        215 -> 114
        216 -> 75
        217 -> 201
        218 -> 242
        219 -> 197
        220 -> 99
        221 -> 39
        222 -> 78
        223 -> 38
        224 -> 138
        225 -> 117
        226 -> 204
        227 -> 146
        228 -> 92
        229 -> 5
        230 -> 193
        231 -> 155
        232 -> 221
        233 -> 9
        234 -> 2
        235 -> 45
        236 -> 246
        237 -> 167
        238 -> 126
        239 -> 185
        240 -> 86
        241 -> 218
        242 -> 54
        243 -> 251
        244 -> 77
        245 -> 161
        246 -> 55
        247 -> 79
        248 -> 169
        249 -> 149
        250 -> 235
        251 -> 171
        252 -> 211
        253 -> 150
        254 -> 216
        else -> 135
      }
      // j uses the low byte of length XOR salt, and j2 uses the next byte up. Each is reduced by k
      // and moved back into 0..255; for example, a byte of 10 with k = 20 gives -10, which becomes
      // 246.
      val j = ((length xor salt) and 255) - k
      val j2 = ((((length xor salt) and 65535) ushr 8) - k).let { if (it < 0) it + 256 else it }
      var j3 = if (j < 0) j + 256 else j
      var j4 = j2
      // Even positions use the j3 chain and odd positions use j4. After each character, the
      // running key is rotated within 8 bits and XORed with the character just produced. For
      // example, j3 = 0x81 gives (0x1020 or 0x10) and 255 = 0x30 before that XOR. Each output
      // therefore depends on every earlier character at positions of the same parity.
      for (i in array.indices) {
        if (i % 2 == 0) {
          array[i] = (array[i].code xor j3).toChar()
          j3 = (((j3 shl 5) or (j3 ushr 3)) xor array[i].code) and 255
        } else {
          array[i] = (array[i].code xor j4).toChar()
          j4 = (((j4 shl 5) or (j4 ushr 3)) xor array[i].code) and 255
        }
      }
      // Storing the interned result means later lookups skip the transform and return the same
      // String instance.
      stringCache[key] = String(array).intern()
    }
    // This is non-null because the slot was filled either by an earlier call or just above.
    return stringCache[key]!!
  }
}
