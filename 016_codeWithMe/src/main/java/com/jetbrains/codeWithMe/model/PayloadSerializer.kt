/*
 * Serializes and deserializes Payload values with kotlinx.serialization, describing them as a
 * structure of 17 indexed elements. The element names are not kept as plain literals: the init
 * block unpacks a table of xor-masked strings, and decodeString unmasks single entries on demand
 * and caches them while the descriptor is built. deserialize reads elements either in order or by
 * index, records in a bit mask which ones arrived, and passes that mask with the values to
 * Payload's constructor. serialize opens the structure and leaves the writing of each element to
 * Payload's write$Self.
 */
@file:OptIn(InternalSerializationApi::class, ExperimentalSerializationApi::class)
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.codeWithMe.model

import com.jetbrains.codeWithMe.session.Capability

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
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

/**
 * Being an object, its init block runs once, on first access, and every caller shares the same
 * string table, cache and descriptor.
 */
object PayloadSerializer : GeneratedSerializer<Payload> {
/**
 * Masked strings in the order init read them; they are only turned into readable text through
 * decodeString.
 */
private val encrypted: Array<String?>
/**
 * Parallel to encrypted; a null slot means that entry has not been decoded yet, so each later
 * lookup of the same slot returns the stored string instead of decoding again.
 */
private val cache: Array<String?>
private val serialDescriptor: PluginGeneratedSerialDescriptor

init {
  // Only the low 32 bits of this Long reach decodeString, through toInt().
  val stringKey = 84992499671281L
  // Unpacks the length-prefixed, xor-masked string table
  val strings = arrayOfNulls<String>(21)
  // count is the next free slot, offset walks through data, chunkLength is the length of the chunk
  // about to be read, key is the per-pass xor key, and secondPart tells whether the second pass is
  // running; together the two passes must not yield more than the 21 slots allocated above, or
  // strings[count++] goes out of bounds.
  var count = 0
  var data = ""
  var dataLength = data.length
  var chunkLength = '\u0007'.code
  var offset = -1
  var key = 44
  var secondPart = false
  while (true) {
    // The increment steps past the length character just read; the first pass starts at -1 because
    // its first length comes from chunkLength rather than from data.
    offset++
    val chunk = data.substring(offset, offset + chunkLength)
    val cs = chunk.toCharArray()
    var j = 0
    do {
      // The mask cycles through seven values by position and is combined with the pass key; for
      // example at j = 8 the mask is 50, and with key 44 the character is xored with 44 xor 50 =
      // 30.
      val mask = when (j % 7) {
        0 -> 126
        1 -> 50
        2 -> 101
        3 -> 20
        4 -> 97
        5 -> 78
        else -> 46
      }
      cs[j] = (cs[j].code xor (key xor mask)).toChar()
      j++
    } while (j < cs.size)
    // Interning lets equal strings from the table share one instance.
    strings[count++] = String(cs).intern()
    // After the chunk, the next character, if any, holds the length of the following chunk, and
    // the loop continues from there.
    offset += chunkLength
    if (offset < dataLength) {
      chunkLength = data[offset].code
      continue
    }
    // Both passes are done once the second one runs out of data.
    if (secondPart) {
      break
    }
    // The second pass restarts with its own data, initial chunk length 10 and key 102.
    data = ""
    dataLength = data.length
    chunkLength = '\n'.code
    offset = -1
    key = 102
    secondPart = true
  }
  // Both arrays must be assigned before the descriptor below is built, because every decodeString
  // call reads them.
  encrypted = strings
  cache = arrayOfNulls(21)
  // The second argument of each addElement is isOptional: elements 0, 1, 2, 5 and 6 are required,
  // the rest optional. Element indices follow the order of these calls and must match
  // childSerializers and the indices used in deserialize.
  val desc = PluginGeneratedSerialDescriptor(decodeString(608164800 - 7148, 608164800 + 7278, stringKey.toInt()), this, 17)
  desc.addElement(decodeString(608164800 - 7149, 608164800 + 2599, stringKey.toInt()), false)
  desc.addElement(decodeString(608164800 - 7150, -608164800 - -2552, stringKey.toInt()), false)
  desc.addElement(decodeString(608164800 - 7151, -608164800 - -936, stringKey.toInt()), false)
  desc.addElement(decodeString(608164800 - 7152, 608164800 - 18855, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7137, -608164800 - -12388, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7138, -608164800 - -22789, stringKey.toInt()), false)
  desc.addElement(decodeString(608164800 - 7139, 608164800 - 11225, stringKey.toInt()), false)
  desc.addElement(decodeString(608164800 - 7140, -608164800 - -5331, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7141, -608164800 - -4706, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7142, -608164800 - 3727, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7143, -608164800 - -18071, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7144, 608164800 - 14511, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7161, 608164800 - 8123, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7162, 608164800 - 14319, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7163, -608164800 - 966, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7164, 608164800 - 13971, stringKey.toInt()), true)
  desc.addElement(decodeString(608164800 - 7165, -608164800 - -16057, stringKey.toInt()), true)
  serialDescriptor = desc
}

/**
 * Returns the one descriptor built in init, so all calls see the same instance.
 */
override val descriptor: SerialDescriptor
get() = serialDescriptor
/**
 * One serializer per element, in index order, with the same nullability that deserialize uses for
 * each index.
 */
override fun childSerializers(): Array<KSerializer<*>> {
return arrayOf(String.serializer(), String.serializer(), Transport.serializer(), String.serializer().nullable, String.serializer().nullable, EndpointSerializer, EndpointSerializer, Boolean.serializer(), ListSerializer(EndpointSerializer).nullable, EndpointSerializer.nullable, RoleSerializer.nullable, SetSerializer(Capability.serializer()).nullable, Boolean.serializer().nullable, String.serializer().nullable, MapSerializer(String.serializer(), String.serializer()).nullable, String.serializer().nullable, Boolean.serializer().nullable
)
}
override fun deserialize(decoder: Decoder): com.jetbrains.codeWithMe.model.Payload {
  // Bit i is set when element i is decoded; for example, if only the required elements 0, 1, 2, 5
  // and 6 arrive, seen = 1 + 2 + 4 + 32 + 64 = 103.
  var seen: Int = 0
  var thatProtocolVersion: String? = null
  var thatAppId: String? = null
  var thisTransport: com.jetbrains.codeWithMe.model.Transport? = null
  var thatDeviceName: String? = null
  var protocolVersion: String? = null
  var thisEndpoint: com.jetbrains.codeWithMe.model.Endpoint? = null
  var thatEndpoint: com.jetbrains.codeWithMe.model.Endpoint? = null
  // The only non-null primitive among the optional elements, so it starts at false and keeps that
  // value when element 7 is absent.
  var protocolResponderDetectProtocolVersion: Boolean = false
  var thatGuests: kotlin.collections.List<com.jetbrains.codeWithMe.model.Endpoint>? = null
  var thatLeader: com.jetbrains.codeWithMe.model.Endpoint? = null
  var thisRole: com.jetbrains.codeWithMe.model.Role? = null
  var thisCapabilities: kotlin.collections.Set<Capability>? = null
  var responderDetected: kotlin.Boolean? = null
  var thatRole: kotlin.String? = null
  var thatCapabilities: kotlin.collections.Map<kotlin.String, kotlin.String>? = null
  var session: kotlin.String? = null
  var confirmed: kotlin.Boolean? = null
  // Read once, so that beginStructure, every element call and endStructure all use the same
  // descriptor.
  val thisSerialDesc: SerialDescriptor = descriptor
  with(decoder) { 
    val composite: CompositeDecoder = beginStructure(thisSerialDesc)
    // When the decoder reports sequential mode, all 17 elements are read in index order without
    // asking for indices.
    if (composite.decodeSequentially()) {
      // Every element is present, in declaration order
      thatProtocolVersion = composite.decodeStringElement(thisSerialDesc, 0)
      seen = seen or 1
      thatAppId = composite.decodeStringElement(thisSerialDesc, 1)
      seen = seen or (1 shl 1)
      // The current value is passed as the previous value, so the decoder receives what was held
      // before this element.
      thisTransport = composite.decodeSerializableElement(thisSerialDesc, 2, Transport.serializer(), thisTransport)
      seen = seen or (1 shl 2)
      thatDeviceName = composite.decodeNullableSerializableElement(thisSerialDesc, 3, String.serializer(), thatDeviceName)
      seen = seen or (1 shl 3)
      protocolVersion = composite.decodeNullableSerializableElement(thisSerialDesc, 4, String.serializer(), protocolVersion)
      seen = seen or (1 shl 4)
      thisEndpoint = composite.decodeSerializableElement(thisSerialDesc, 5, EndpointSerializer, thisEndpoint)
      seen = seen or (1 shl 5)
      thatEndpoint = composite.decodeSerializableElement(thisSerialDesc, 6, EndpointSerializer, thatEndpoint)
      seen = seen or (1 shl 6)
      protocolResponderDetectProtocolVersion = composite.decodeBooleanElement(thisSerialDesc, 7)
      seen = seen or (1 shl 7)
      thatGuests = composite.decodeNullableSerializableElement(thisSerialDesc, 8, ListSerializer(EndpointSerializer), thatGuests)
      seen = seen or (1 shl 8)
      thatLeader = composite.decodeNullableSerializableElement(thisSerialDesc, 9, EndpointSerializer, thatLeader)
      seen = seen or (1 shl 9)
      thisRole = composite.decodeNullableSerializableElement(thisSerialDesc, 10, RoleSerializer, thisRole)
      seen = seen or (1 shl 10)
      thisCapabilities = composite.decodeNullableSerializableElement(thisSerialDesc, 11, SetSerializer(Capability.serializer()), thisCapabilities)
      seen = seen or (1 shl 11)
      responderDetected = composite.decodeNullableSerializableElement(thisSerialDesc, 12, Boolean.serializer(), responderDetected)
      seen = seen or (1 shl 12)
      thatRole = composite.decodeNullableSerializableElement(thisSerialDesc, 13, String.serializer(), thatRole)
      seen = seen or (1 shl 13)
      thatCapabilities = composite.decodeNullableSerializableElement(thisSerialDesc, 14, MapSerializer(String.serializer(), String.serializer()), thatCapabilities)
      seen = seen or (1 shl 14)
      session = composite.decodeNullableSerializableElement(thisSerialDesc, 15, String.serializer(), session)
      seen = seen or (1 shl 15)
      confirmed = composite.decodeNullableSerializableElement(thisSerialDesc, 16, Boolean.serializer(), confirmed)
      seen = seen or (1 shl 16)
    }
    else {
    // Elements may come in any order, and some may be missing; a repeated index overwrites the
    // earlier value and sets the same bit again.
    while(true) {
      val index: Int = composite.decodeElementIndex(thisSerialDesc)
      if (index == CompositeDecoder.DECODE_DONE) {
        break 
      }
      else if (index == 0) {
        thatProtocolVersion = composite.decodeStringElement(thisSerialDesc, 0)
        seen = seen or 1
      }
      else if (index == 1) {
        thatAppId = composite.decodeStringElement(thisSerialDesc, 1)
        seen = seen or (1 shl 1)
      }
      else if (index == 2) {
        thisTransport = composite.decodeSerializableElement(thisSerialDesc, 2, Transport.serializer(), thisTransport)
        seen = seen or (1 shl 2)
      }
      else if (index == 3) {
        thatDeviceName = composite.decodeNullableSerializableElement(thisSerialDesc, 3, String.serializer(), thatDeviceName)
        seen = seen or (1 shl 3)
      }
      else if (index == 4) {
        protocolVersion = composite.decodeNullableSerializableElement(thisSerialDesc, 4, String.serializer(), protocolVersion)
        seen = seen or (1 shl 4)
      }
      else if (index == 5) {
        thisEndpoint = composite.decodeSerializableElement(thisSerialDesc, 5, EndpointSerializer, thisEndpoint)
        seen = seen or (1 shl 5)
      }
      else if (index == 6) {
        thatEndpoint = composite.decodeSerializableElement(thisSerialDesc, 6, EndpointSerializer, thatEndpoint)
        seen = seen or (1 shl 6)
      }
      else if (index == 7) {
        protocolResponderDetectProtocolVersion = composite.decodeBooleanElement(thisSerialDesc, 7)
        seen = seen or (1 shl 7)
      }
      else if (index == 8) {
        thatGuests = composite.decodeNullableSerializableElement(thisSerialDesc, 8, ListSerializer(EndpointSerializer), thatGuests)
        seen = seen or (1 shl 8)
      }
      else if (index == 9) {
        thatLeader = composite.decodeNullableSerializableElement(thisSerialDesc, 9, EndpointSerializer, thatLeader)
        seen = seen or (1 shl 9)
      }
      else if (index == 10) {
        thisRole = composite.decodeNullableSerializableElement(thisSerialDesc, 10, RoleSerializer, thisRole)
        seen = seen or (1 shl 10)
      }
      else if (index == 11) {
        thisCapabilities = composite.decodeNullableSerializableElement(thisSerialDesc, 11, SetSerializer(Capability.serializer()), thisCapabilities)
        seen = seen or (1 shl 11)
      }
      else if (index == 12) {
        responderDetected = composite.decodeNullableSerializableElement(thisSerialDesc, 12, Boolean.serializer(), responderDetected)
        seen = seen or (1 shl 12)
      }
      else if (index == 13) {
        thatRole = composite.decodeNullableSerializableElement(thisSerialDesc, 13, String.serializer(), thatRole)
        seen = seen or (1 shl 13)
      }
      else if (index == 14) {
        thatCapabilities = composite.decodeNullableSerializableElement(thisSerialDesc, 14, MapSerializer(String.serializer(), String.serializer()), thatCapabilities)
        seen = seen or (1 shl 14)
      }
      else if (index == 15) {
        session = composite.decodeNullableSerializableElement(thisSerialDesc, 15, String.serializer(), session)
        seen = seen or (1 shl 15)
      }
      else if (index == 16) {
        confirmed = composite.decodeNullableSerializableElement(thisSerialDesc, 16, Boolean.serializer(), confirmed)
        seen = seen or (1 shl 16)
      }
      else {
        // Any index outside 0..16 stops decoding with an exception instead of being skipped.
        throw UnknownFieldException(index)
      }
    }
    }
    // Called only after every element is read, closing the structure opened by beginStructure.
    composite.endStructure(thisSerialDesc)
    
    // The seen mask goes first so the constructor can tell which values were actually decoded;
    // absent optional values are passed as null, or false for element 7.
    return Payload(
      seen,
      thatProtocolVersion,
      thatAppId,
      thisTransport,
      thatDeviceName,
      protocolVersion,
      thisEndpoint,
      thatEndpoint,
      protocolResponderDetectProtocolVersion,
      thatGuests,
      thatLeader,
      thisRole,
      thisCapabilities,
      responderDetected,
      thatRole,
      thatCapabilities,
      session,
      confirmed,
      null,
    )
  }
}
/**
 * Opens the structure with the same descriptor that deserialize uses, so indices match in both
 * directions.
 */
override fun serialize(encoder: Encoder, obj: com.jetbrains.codeWithMe.model.Payload) {
  val thisSerialDesc: SerialDescriptor = descriptor
  with(encoder) { 
    val outputEncoder: CompositeEncoder = beginStructure(thisSerialDesc)
    // Payload's own write$Self writes the elements; this method only brackets it with
    // beginStructure and endStructure.
    Payload.`write$Self`(obj, outputEncoder, thisSerialDesc)
    outputEncoder.endStructure(thisSerialDesc)
  }
}

// Decrypts one entry of the string table on first use and caches it
private fun decodeString(id: Int, salt: Int, key: Int): String {
  // The id, the key and a fixed constant are xored, and the low 16 bits select the slot; the
  // result must fall within 0..20, the size of both arrays.
  val index = (id xor key xor 0xffffdf26.toInt()) and 0xffff
  if (cache[index] == null) {
    val cs = encrypted[index]!!.toCharArray()
    // The low byte of the first masked character selects a seed from a fixed 256-entry
    // substitution; bytes 0 to 254 have their own cases and 255 falls to else.
    val seed = when (cs[0].code and 0xff) {
      0 -> 76
      1 -> 156
      2 -> 148
      3 -> 79
      4 -> 32
      5 -> 0
      6 -> 80
      7 -> 58
      8 -> 18
      9 -> 75
      10 -> 3
      11 -> 139
      12 -> 7
      13 -> 117
      14 -> 19
      15 -> 125
      16 -> 22
      17 -> 210
      18 -> 129
      19 -> 241
      20 -> 176
      21 -> 11
      22 -> 205
      23 -> 27
      24 -> 174
      25 -> 107
      26 -> 250
      27 -> 149
      28 -> 141
      29 -> 242
      30 -> 56
      31 -> 67
      32 -> 15
      33 -> 68
      34 -> 162
      35 -> 20
      36 -> 113
      37 -> 193
      38 -> 116
      39 -> 126
      40 -> 186
      41 -> 220
      42 -> 131
      43 -> 64
      44 -> 248
      45 -> 238
      46 -> 170
      47 -> 50
      48 -> 221
      49 -> 81
      50 -> 74
      51 -> 106
      52 -> 255
      53 -> 180
      54 -> 130
      55 -> 35
      56 -> 77
      57 -> 120
      58 -> 200
      59 -> 143
      60 -> 94
      61 -> 167
      62 -> 207
      63 -> 183
      64 -> 195
      65 -> 111
      66 -> 9
      67 -> 30
      68 -> 124
      69 -> 66
      70 -> 163
      71 -> 198
      72 -> 98
      73 -> 83
      74 -> 105
      75 -> 2
      76 -> 173
      77 -> 41
      78 -> 25
      79 -> 208
      80 -> 93
      81 -> 217
      82 -> 178
      83 -> 246
      84 -> 254
      85 -> 88
      86 -> 140
      87 -> 8
      88 -> 86
      89 -> 53
      90 -> 181
      91 -> 231
      92 -> 133
      93 -> 212
      94 -> 101
      95 -> 33
      96 -> 160
      97 -> 49
      98 -> 168
      99 -> 239
      100 -> 237
      101 -> 23
      102 -> 235
      103 -> 152
      104 -> 47
      105 -> 97
      106 -> 150
      107 -> 134
      108 -> 132
      109 -> 247
      110 -> 169
      111 -> 164
      112 -> 142
      113 -> 196
      114 -> 233
      115 -> 234
      116 -> 12
      117 -> 232
      118 -> 128
      119 -> 147
      120 -> 123
      121 -> 100
      122 -> 244
      123 -> 189
      124 -> 209
      125 -> 26
      126 -> 57
      127 -> 52
      128 -> 251
      129 -> 87
      130 -> 211
      131 -> 109
      132 -> 194
      133 -> 122
      134 -> 17
      135 -> 171
      136 -> 96
      137 -> 91
      138 -> 21
      139 -> 103
      140 -> 65
      141 -> 34
      142 -> 6
      143 -> 72
      144 -> 48
      145 -> 36
      146 -> 44
      147 -> 151
      148 -> 54
      149 -> 39
      150 -> 213
      151 -> 166
      152 -> 29
      153 -> 24
      154 -> 43
      155 -> 177
      156 -> 252
      157 -> 159
      158 -> 175
      159 -> 197
      160 -> 42
      161 -> 46
      162 -> 45
      163 -> 228
      164 -> 145
      165 -> 222
      166 -> 10
      167 -> 185
      168 -> 70
      169 -> 191
      170 -> 115
      171 -> 136
      172 -> 188
      173 -> 118
      174 -> 60
      175 -> 182
      176 -> 84
      177 -> 28
      178 -> 204
      179 -> 119
      180 -> 215
      181 -> 245
      182 -> 59
      183 -> 236
      184 -> 73
      185 -> 206
      186 -> 225
      187 -> 38
      188 -> 110
      189 -> 187
      190 -> 137
      191 -> 99
      192 -> 89
      193 -> 184
      194 -> 161
      195 -> 63
      196 -> 153
      197 -> 155
      198 -> 51
      199 -> 114
      200 -> 135
      201 -> 85
      202 -> 127
      203 -> 104
      204 -> 223
      205 -> 5
      206 -> 112
      207 -> 203
      208 -> 192
      209 -> 62
      210 -> 190
      211 -> 78
      212 -> 40
      213 -> 201
      214 -> 154
      215 -> 240
      216 -> 224
      217 -> 14
      218 -> 249
      219 -> 138
      220 -> 227
      221 -> 1
      222 -> 92
      223 -> 13
      224 -> 165
      225 -> 61
      226 -> 121
      227 -> 31
      228 -> 199
      229 -> 4
      230 -> 253
      231 -> 16
      232 -> 108
      233 -> 202
      234 -> 218
      235 -> 82
      236 -> 69
      237 -> 172
      238 -> 90
      239 -> 146
      240 -> 144
      241 -> 216
      242 -> 219
      243 -> 71
      244 -> 214
      245 -> 229
      246 -> 157
      247 -> 37
      248 -> 158
      249 -> 179
      250 -> 95
      251 -> 102
      252 -> 243
      253 -> 226
      254 -> 55
      else -> 230
    }
    // The low byte of salt xor key seeds the key for even positions and the next byte the key for
    // odd positions, each reduced by the seed modulo 256; for example a low byte of 10 with seed
    // 76 gives 10 - 76 = -66, raised to 190.
    val mixed = salt xor key
    var evenKey = (mixed and 0xff) - seed
    if (evenKey < 0) {
      evenKey += 256
    }
    var oddKey = ((mixed and 0xffff) ushr 8) - seed
    if (oddKey < 0) {
      oddKey += 256
    }
    // Even and odd positions use separate keys. After each character, its key is rotated right by
    // 3 within 8 bits and xored with the character just produced, so each output depends on all
    // earlier ones of the same parity; a key of 9 rotates to 33 before that xor.
    for (j in cs.indices) {
      val c = cs[j]
      if (j % 2 == 0) {
        cs[j] = (c.code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor cs[j].code) and 0xff
      } else {
        cs[j] = (c.code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor cs[j].code) and 0xff
      }
    }
    // Stored in the cache so this slot is never unmasked again.
    cache[index] = String(cs).intern()
  }
  // Non-null here, since the slot was either filled earlier or filled just above.
  return cache[index]!!
}
}
