/*
 * Serializes and deserializes SessionInfo2 as a 15-element kotlinx.serialization structure whose
 * names come from decrypt, which lazily decodes entries of a string table built once in the init
 * block. deserialize fills fifteen locals and a bitmask of the elements that arrived, then hands
 * both to the SessionInfo2 constructor; serialize leaves the writing to SessionInfo2.writeSelf. A
 * Boolean from a lazily linked call site (linkedFlag) picks between the usual read and a path that
 * reads every element in order and leaves the structure open. The bootstrap handle and every
 * linked call site are cached once per cell in CallSiteLinker.cells, link failures included, which
 * are rethrown on each later use.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.connection

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray

import com.jetbrains.codeWithMe.model.Bootstrap

import kotlinx.serialization.KSerializer
import kotlinx.serialization.UnknownFieldException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.internal.ArrayListSerializer
import kotlinx.serialization.internal.GeneratedSerializer
import kotlinx.serialization.internal.LinkedHashSetSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor

object SessionInfoSerializer : GeneratedSerializer<SessionInfo2> {
  override val descriptor: SerialDescriptor
  /**
   * Holds 19 encoded entries filled by init; decrypt picks one by slot and reads it, so init must
   * fill it before any decrypt call.
   */
  private val encryptedStrings: Array<String?>
  /**
   * Cache of decoded entries, same size and slots as encryptedStrings, each filled on its first
   * request.
   */
  private val decryptedStrings: Array<String?>
  
  init {
    // k0 reaches decrypt only through toInt(), so only its low 32 bits matter here.
    val k0 = 16112255492082L
    val k1 = 1833145020
    
    // count advances once per chunk, so the two passes together may produce at most 19 chunks
    // before the array overflows.
    val strings = arrayOfNulls<String>(19)
    var count = 0
    var data = ""
    var length = data.length
    var chunkLength = 7
    var salt = 67
    var position = -1
    var lastPart = false
    // Every chunk after the first one is preceded by a char holding its length
    while (true) {
      // position starts at -1 so the first increment lands on 0; later increments step over the
      // length char read at the end of the previous chunk.
      position++
      val chars = data.substring(position, position + chunkLength).toCharArray()
      var index = 0
      // A chunk of at most one char is masked once before its length is checked
      var masking = chars.size <= 1
      while (masking || index < chars.size) {
        masking = false
        // The mask repeats every 7 chars, so index 8 uses the same mask as index 1; each char is
        // XORed with salt xor mask, and applying it twice restores the char.
        val mask = when (index % 7) {
          0 -> 27
          1 -> 95
          2 -> 43
          3 -> 33
          4 -> 57
          5 -> 115
          else -> 114
        }
        chars[index] = (chars[index].code xor (salt xor mask)).toChar()
        index++
      }
      strings[count++] = String(chars).intern()
      // After this, position points at the char holding the next chunk's length, or past the end
      // of data when the pass is done.
      position += chunkLength
      if (position < length) {
        chunkLength = data[position].code
        continue
      }
      // The first pass to run out of data starts the second pass with new data, chunk length 12
      // and salt 50; when the second runs out, the loop ends, with both passes' strings stored in
      // order.
      if (lastPart) {
        break
      }
      lastPart = true
      data = ""
      length = data.length
      chunkLength = 12
      salt = 50
      position = -1
    }
    encryptedStrings = strings
    decryptedStrings = arrayOfNulls(19)
    
    // Must run after encryptedStrings and decryptedStrings are assigned, because decrypt reads
    // both; the 15 passed here must equal the number of addElement calls.
    descriptor = PluginGeneratedSerialDescriptor(decrypt(k1 + 12623, -k1 - 9635, k0.toInt()), this, 15).apply {
      // The second argument marks an element optional; true is given exactly for indices 2, 3, 8,
      // 10, 11, 13 and 14, the same indices that get nullable serializers in childSerializers.
      addElement(decrypt(k1 + 12624, -k1 - 21218, k0.toInt()), false)
      addElement(decrypt(k1 + 12625, k1 + 21987, k0.toInt()), false)
      addElement(decrypt(k1 + 12626, k1 + 9682, k0.toInt()), true)
      addElement(decrypt(k1 + 12627, k1 + 12319, k0.toInt()), true)
      addElement(decrypt(k1 + 12612, -k1 - 11388, k0.toInt()), false)
      addElement(decrypt(k1 + 12613, k1 + 8218, k0.toInt()), false)
      addElement(decrypt(k1 + 12614, k1 + 15021, k0.toInt()), false)
      addElement(decrypt(k1 + 12615, k1 - 1225, k0.toInt()), false)
      addElement(decrypt(k1 + 12616, -k1 - 965, k0.toInt()), true)
      addElement(decrypt(k1 + 12617, -k1 - 18548, k0.toInt()), false)
      addElement(decrypt(k1 + 12618, -k1 - 6661, k0.toInt()), true)
      addElement(decrypt(k1 + 12619, -k1 - -2683, k0.toInt()), true)
      addElement(decrypt(k1 + 12636, -k1 - 3450, k0.toInt()), false)
      addElement(decrypt(k1 + 12637, k1 + 5903, k0.toInt()), true)
      addElement(decrypt(k1 + 12638, -k1 - 7968, k0.toInt()), true)
    }
  }
  
  /**
   * Array position i must hold the serializer for descriptor element i; deserialize uses the same
   * serializers at the same indices, so a change here needs matching changes there and in
   * SessionInfo2.writeSelf.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    return arrayOf<KSerializer<*>>(
      String.serializer(),
      String.serializer(),
      String.serializer().nullable,
      String.serializer().nullable,
      String.serializer(),
      String.serializer(),
      String.serializer(),
      String.serializer(),
      ProjectRefSerializer.nullable,
      ArrayListSerializer(String.serializer()),
      String.serializer().nullable,
      ClientRole2Serializer.nullable,
      LinkedHashSetSerializer(Permission.serializer()),
      String.serializer().nullable,
      String.serializer().nullable
    )
  }
  
  override fun deserialize(decoder: Decoder): SessionInfo2 {
    // Passed as the key to every linked call made by this method.
    val k0 = 108047625992300L
    
    val descriptor = this.descriptor
    var reading = true
    // Bit i is set once element i has been decoded; e.g. decoding elements 0, 1 and 4 leaves 0x13.
    var seen = 0
    var element0: String? = null
    var element1: String? = null
    var element2: String? = null
    var element3: String? = null
    var element4: String? = null
    var element5: String? = null
    var element6: String? = null
    var element7: String? = null
    var element8: ProjectRef? = null
    var element9: List<String>? = null
    var element10: String? = null
    var element11: ClientRole2? = null
    var element12: Set<Permission>? = null
    var element13: String? = null
    var element14: String? = null
    // Links call-site cell 0 on first use; a link failure stored there is rethrown on every later
    // call.
    val interrupted = linkedFlag(-4982221895083043469L, k0)
    var closing = true
    val input = decoder.beginStructure(descriptor)
    
    // When the linked flag is set, all elements are read in order, one index is read and the structure is left open
    val sequential = try {
      // When interrupted is true, the short-circuit means decodeSequentially is never called.
      interrupted || input.decodeSequentially()
    } catch (error: UnknownFieldException) {
      // The caught exception is passed through one linked call, the exception it returns is thrown
      // and caught again, and that one goes through a second linked call whose result is thrown.
      val relinked = try {
        throw sequentialCheckError(error, -4995050165043445652L, k0)
      } catch (again: UnknownFieldException) {
        again
      }
      throw sequentialError(relinked, -4995050165043445652L, k0)
    }
    
    // In sequential mode the decoder promises elements in index order with nothing missing, so all
    // 15 are read without asking for indices.
    if (sequential) {
      element0 = input.decodeStringElement(descriptor, 0)
      seen = seen or 1
      element1 = input.decodeStringElement(descriptor, 1)
      seen = seen or 2
      // The current value is passed as the previous value; in this mode it is always still null.
      element2 = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), element2)
      seen = seen or 4
      element3 = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), element3)
      seen = seen or 8
      element4 = input.decodeStringElement(descriptor, 4)
      seen = seen or 0x10
      element5 = input.decodeStringElement(descriptor, 5)
      seen = seen or 0x20
      element6 = input.decodeStringElement(descriptor, 6)
      seen = seen or 0x40
      element7 = input.decodeStringElement(descriptor, 7)
      seen = seen or 0x80
      element8 = input.decodeNullableSerializableElement(descriptor, 8, ProjectRefSerializer, element8)
      seen = seen or 0x100
      element9 = input.decodeSerializableElement(descriptor, 9, ArrayListSerializer(String.serializer()), element9)
      seen = seen or 0x200
      element10 = input.decodeNullableSerializableElement(descriptor, 10, String.serializer(), element10)
      seen = seen or 0x400
      element11 = input.decodeNullableSerializableElement(descriptor, 11, ClientRole2Serializer, element11)
      seen = seen or 0x800
      element12 = input.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Permission.serializer()), element12)
      seen = seen or 0x1000
      element13 = input.decodeNullableSerializableElement(descriptor, 13, String.serializer(), element13)
      seen = seen or 0x2000
      element14 = input.decodeNullableSerializableElement(descriptor, 14, String.serializer(), element14)
      seen = seen or 0x4000
    }
    
    // Reached for formats that supply indices, and also after a sequential read when interrupted
    // is set.
    if (!sequential || interrupted) {
      while (true) {
        try {
          if (!reading) {
            break
          }
        } catch (error: UnknownFieldException) {
          // An exception caught here goes through the linked call in cell 6 and its result is
          // thrown.
          throw loopError(error, -4995050165043445652L, k0)
        }
        // Returns -1 once the structure has no more elements; any other value is an element index.
        val index = input.decodeElementIndex(descriptor)
        try {
          // In the interrupted path one index is read and dropped, the loop stops, and
          // endStructure is skipped.
          if (interrupted) {
            closing = false
            break
          }
        } catch (error: UnknownFieldException) {
          val relinked = try {
            // Handled like the catch around decodeSequentially, but through cells 4 and 5.
            throw indexCheckError(error, -4995050165043445652L, k0)
          } catch (again: UnknownFieldException) {
            again
          }
          throw indexError(relinked, -4995050165043445652L, k0)
        }
        // If an index repeats, the later value overwrites the earlier one; nullable and collection
        // elements get the earlier value as their previous value.
        when (index) {
          -1 -> reading = false
          0 -> {
            element0 = input.decodeStringElement(descriptor, 0)
            seen = seen or 1
          }
          1 -> {
            element1 = input.decodeStringElement(descriptor, 1)
            seen = seen or 2
          }
          2 -> {
            element2 = input.decodeNullableSerializableElement(descriptor, 2, String.serializer(), element2)
            seen = seen or 4
          }
          3 -> {
            element3 = input.decodeNullableSerializableElement(descriptor, 3, String.serializer(), element3)
            seen = seen or 8
          }
          4 -> {
            element4 = input.decodeStringElement(descriptor, 4)
            seen = seen or 0x10
          }
          5 -> {
            element5 = input.decodeStringElement(descriptor, 5)
            seen = seen or 0x20
          }
          6 -> {
            element6 = input.decodeStringElement(descriptor, 6)
            seen = seen or 0x40
          }
          7 -> {
            element7 = input.decodeStringElement(descriptor, 7)
            seen = seen or 0x80
          }
          8 -> {
            element8 = input.decodeNullableSerializableElement(descriptor, 8, ProjectRefSerializer, element8)
            seen = seen or 0x100
          }
          9 -> {
            element9 = input.decodeSerializableElement(descriptor, 9, ArrayListSerializer(String.serializer()), element9)
            seen = seen or 0x200
          }
          10 -> {
            element10 = input.decodeNullableSerializableElement(descriptor, 10, String.serializer(), element10)
            seen = seen or 0x400
          }
          11 -> {
            element11 = input.decodeNullableSerializableElement(descriptor, 11, ClientRole2Serializer, element11)
            seen = seen or 0x800
          }
          12 -> {
            element12 = input.decodeSerializableElement(descriptor, 12, LinkedHashSetSerializer(Permission.serializer()), element12)
            seen = seen or 0x1000
          }
          13 -> {
            element13 = input.decodeNullableSerializableElement(descriptor, 13, String.serializer(), element13)
            seen = seen or 0x2000
          }
          14 -> {
            element14 = input.decodeNullableSerializableElement(descriptor, 14, String.serializer(), element14)
            seen = seen or 0x4000
          }
          else -> throw UnknownFieldException(index)
        }
      }
    }
    
    // closing is false only on the interrupted path, which leaves the structure open for the
    // caller's decoder.
    if (closing) {
      input.endStructure(descriptor)
    }
    // seen goes first so the constructor can tell which elements were read; an element never read
    // is passed as null.
    return SessionInfo2(
      seen, element0, element1, element2, element3, element4, element5, element6, element7,
      element8, element9, element10, element11, element12, element13, element14, null
    )
  }
  
  override fun serialize(encoder: Encoder, value: SessionInfo2) {
    val descriptor = this.descriptor
    val output = encoder.beginStructure(descriptor)
    // Elements are written between beginStructure and endStructure, so writeSelf must not open or
    // close the structure itself.
    SessionInfo2.writeSelf(value, output, descriptor)
    output.endStructure(descriptor)
  }
  
  private fun passError(error: UnknownFieldException): UnknownFieldException {
    return error
  }
  
  private fun decrypt(index: Int, seed: Int, key: Int): String {
    // slot depends on index and key only through XOR and a 16-bit mask; it must land in 0..18 or
    // the array access throws.
    val slot = (index xor key xor 0x1bfa) and 0xffff
    // Each entry is decoded on its first request and served from the cache afterwards.
    if (decryptedStrings[slot] == null) {
      // Requires init to have stored a non-null entry at this slot.
      val chars = encryptedStrings[slot]!!.toCharArray()
      // Only the low byte of the first char picks the shift; 255 is the one value left to the else
      // branch.
      val shift = when (chars[0].code and 0xff) {
        0 -> 173
        1 -> 52
        2 -> 235
        3 -> 177
        4 -> 12
        5 -> 34
        6 -> 51
        7 -> 199
        8 -> 40
        9 -> 66
        10 -> 224
        11 -> 169
        12 -> 147
        13 -> 244
        14 -> 114
        15 -> 21
        16 -> 2
        17 -> 13
        18 -> 182
        19 -> 41
        20 -> 221
        21 -> 33
        22 -> 251
        23 -> 124
        24 -> 198
        25 -> 247
        26 -> 160
        27 -> 104
        28 -> 26
        29 -> 102
        30 -> 137
        31 -> 73
        32 -> 69
        33 -> 22
        34 -> 254
        35 -> 230
        36 -> 65
        37 -> 136
        38 -> 29
        39 -> 7
        40 -> 217
        41 -> 78
        42 -> 120
        43 -> 56
        44 -> 80
        45 -> 135
        46 -> 229
        47 -> 121
        48 -> 57
        49 -> 112
        50 -> 180
        51 -> 76
        52 -> 232
        53 -> 171
        54 -> 227
        55 -> 209
        56 -> 59
        57 -> 92
        58 -> 126
        59 -> 202
        60 -> 70
        61 -> 4
        62 -> 88
        63 -> 75
        64 -> 37
        65 -> 28
        66 -> 23
        67 -> 250
        68 -> 72
        69 -> 193
        70 -> 218
        71 -> 68
        72 -> 201
        73 -> 155
        74 -> 100
        75 -> 113
        76 -> 204
        77 -> 95
        78 -> 39
        79 -> 239
        80 -> 249
        81 -> 178
        82 -> 8
        83 -> 16
        84 -> 133
        85 -> 11
        86 -> 81
        87 -> 186
        88 -> 175
        89 -> 115
        90 -> 192
        91 -> 188
        92 -> 64
        93 -> 152
        94 -> 226
        95 -> 63
        96 -> 134
        97 -> 32
        98 -> 90
        99 -> 143
        100 -> 25
        101 -> 234
        102 -> 243
        103 -> 157
        104 -> 27
        105 -> 194
        106 -> 108
        107 -> 233
        108 -> 141
        109 -> 154
        110 -> 53
        111 -> 44
        112 -> 252
        113 -> 167
        114 -> 89
        115 -> 93
        116 -> 253
        117 -> 71
        118 -> 54
        119 -> 242
        120 -> 241
        121 -> 10
        122 -> 61
        123 -> 5
        124 -> 36
        125 -> 103
        126 -> 168
        127 -> 187
        128 -> 20
        129 -> 49
        130 -> 82
        131 -> 156
        132 -> 146
        133 -> 42
        134 -> 159
        135 -> 106
        136 -> 79
        137 -> 163
        138 -> 200
        139 -> 30
        140 -> 238
        141 -> 83
        142 -> 255
        143 -> 149
        144 -> 148
        145 -> 140
        146 -> 14
        147 -> 0
        148 -> 225
        149 -> 197
        150 -> 107
        151 -> 119
        152 -> 142
        153 -> 31
        154 -> 183
        155 -> 164
        156 -> 214
        157 -> 153
        158 -> 74
        159 -> 203
        160 -> 77
        161 -> 190
        162 -> 165
        163 -> 195
        164 -> 128
        165 -> 45
        166 -> 117
        167 -> 58
        168 -> 130
        169 -> 185
        170 -> 248
        171 -> 189
        172 -> 172
        173 -> 35
        174 -> 6
        175 -> 210
        176 -> 46
        177 -> 191
        178 -> 85
        179 -> 1
        180 -> 43
        181 -> 145
        182 -> 196
        183 -> 86
        184 -> 237
        185 -> 215
        186 -> 122
        187 -> 96
        188 -> 174
        189 -> 60
        190 -> 151
        191 -> 179
        192 -> 205
        193 -> 131
        194 -> 219
        195 -> 216
        196 -> 170
        197 -> 50
        198 -> 246
        199 -> 84
        200 -> 236
        201 -> 138
        202 -> 116
        203 -> 125
        204 -> 222
        205 -> 161
        206 -> 176
        207 -> 17
        208 -> 62
        209 -> 19
        210 -> 220
        211 -> 231
        212 -> 206
        213 -> 181
        214 -> 228
        215 -> 101
        216 -> 87
        217 -> 24
        218 -> 38
        219 -> 48
        220 -> 47
        221 -> 109
        222 -> 129
        223 -> 212
        224 -> 91
        225 -> 166
        226 -> 223
        227 -> 110
        228 -> 55
        229 -> 213
        230 -> 99
        231 -> 211
        232 -> 94
        233 -> 15
        234 -> 240
        235 -> 132
        236 -> 150
        237 -> 208
        238 -> 127
        239 -> 3
        240 -> 9
        241 -> 144
        242 -> 18
        243 -> 67
        244 -> 184
        245 -> 111
        246 -> 98
        247 -> 207
        248 -> 105
        249 -> 158
        250 -> 123
        251 -> 97
        252 -> 118
        253 -> 162
        254 -> 245
        else -> 139
      }
      // Example: if mixed has low byte 10 and shift is 40, even becomes 10 - 40 = -30, then -30 +
      // 256 = 226; odd does the same with bits 8 to 15 of mixed.
      val mixed = seed xor key
      var even = (mixed and 0xff) - shift
      if (even < 0) {
        even += 256
      }
      var odd = ((mixed and 0xffff) ushr 8) - shift
      if (odd < 0) {
        odd += 256
      }
      // Even and odd positions use separate keys, and each key is updated from the char just
      // decoded, so a char's result depends on every earlier char of the same parity.
      for (position in chars.indices) {
        val c = chars[position]
        if (position % 2 == 0) {
          chars[position] = (c.code xor even).toChar()
          // The key is rotated right by 3 within 8 bits and XORed with the decoded char; e.g. key
          // 0x10 and char 0x41 give (0x02 or 0x200) xor 0x41 = 0x243, masked to 0x43.
          even = (((even ushr 3) or (even shl 5)) xor chars[position].code) and 0xff
        } else {
          chars[position] = (c.code xor odd).toChar()
          odd = (((odd ushr 3) or (odd shl 5)) xor chars[position].code) and 0xff
        }
      }
      // Interned, so repeated requests return the same String instance as any equal interned
      // string.
      decryptedStrings[slot] = String(chars).intern()
    }
    return decryptedStrings[slot]!!
  }
  
  private fun linkedFlag(token: Long, key: Long): Boolean {
    // Cell 0 is linked on first use; on a race, keep stores one result and every caller uses that
    // one.
    val linked = CallSiteLinker.cells.get(0) ?: try {
      CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", flagType()), null)
    } catch (error: LinkageError) {
      // Caching the error means later calls rethrow it without trying to link again; a
      // BootstrapMethodError from site is a LinkageError, so it lands here too.
      CallSiteLinker.keep(0, null, error)
    }
    try {
      // get() rethrows a cached link error; invokeExact needs the argument and return types to
      // match flagType exactly, or it throws WrongMethodTypeException.
      return (linked.get() as CallSite).target.invokeExact(token, key) as Boolean
    } catch (thrown: Throwable) {
      // pass rethrows the throwable unchanged; it never returns.
      throw CallSiteLinker.pass(thrown)
    }
  }
  
  private fun bootstrapHandle(): MethodHandle {
    val linked = CallSiteLinker.cells.get(1) ?: try {
      // Cell 1 holds a static method on Bootstrap found with the bootstrapType signature; every
      // call-site cell is built by invoking it.
      CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(Bootstrap::class.java, "", bootstrapType()), null)
    } catch (error: ReflectiveOperationException) {
      // A reflective failure is turned into the matching LinkageError before caching, so every
      // cell stores errors of one kind.
      CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
    } catch (error: LinkageError) {
      CallSiteLinker.keep(1, null, error)
    }
    return linked.get() as MethodHandle
  }
  
  /**
   * The parameter list is the standard JVM invokedynamic bootstrap shape: lookup, name and
   * requested type, returning a CallSite.
   */
  private fun bootstrapType(): MethodType {
    val parameters = arrayOf<Class<*>>(
      MethodHandles.Lookup::class.java,
      String::class.java,
      MethodType::class.java,
    )
    return MethodType.methodType(CallSite::class.java, parameters)
  }
  
  private fun flagType(): MethodType {
    val parameters = arrayOf<Class<*>>(Long::class.java, Long::class.java)
    return MethodType.methodType(Boolean::class.java, parameters)
  }
  
  /**
   * Uses cell 2; the four methods below repeat this pattern with cells 3 to 6, all linked with
   * errorType and called with the same (exception, token, key) arguments.
   */
  private fun sequentialCheckError(exception: Any, token: Long, key: Long): UnknownFieldException {
    val linked = CallSiteLinker.cells.get(2) ?: try {
      CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(2, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(exception, token, key) as UnknownFieldException
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }
  
  private fun errorType(): MethodType {
    // Every error call site must have exactly this type, or site rejects it when linking.
    val parameters = arrayOf<Class<*>>(Any::class.java, Long::class.java, Long::class.java)
    return MethodType.methodType(UnknownFieldException::class.java, parameters)
  }
  
  private fun sequentialError(exception: Any, token: Long, key: Long): UnknownFieldException {
    val linked = CallSiteLinker.cells.get(3) ?: try {
      CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(3, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(exception, token, key) as UnknownFieldException
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }
  
  private fun indexCheckError(exception: Any, token: Long, key: Long): UnknownFieldException {
    val linked = CallSiteLinker.cells.get(4) ?: try {
      CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(4, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(exception, token, key) as UnknownFieldException
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }
  
  private fun indexError(exception: Any, token: Long, key: Long): UnknownFieldException {
    val linked = CallSiteLinker.cells.get(5) ?: try {
      CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(5, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(exception, token, key) as UnknownFieldException
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }
  
  private fun loopError(exception: Any, token: Long, key: Long): UnknownFieldException {
    val linked = CallSiteLinker.cells.get(6) ?: try {
      CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", errorType()), null)
    } catch (error: LinkageError) {
      CallSiteLinker.keep(6, null, error)
    }
    try {
      return (linked.get() as CallSite).target.invokeExact(exception, token, key) as UnknownFieldException
    } catch (thrown: Throwable) {
      throw CallSiteLinker.pass(thrown)
    }
  }
  
  /**
   * Holds either a linked value or the LinkageError from linking it; cells keep one holder per
   * call site so the outcome of the first link is reused.
   */
  private class CallSiteLinker(
    val value: Any?,
    val error: LinkageError?,
  ) {
    /**
     * A stored error is rethrown as the same instance every time, not rebuilt.
     */
    fun get(): Any? {
      if (error != null) {
        throw error
      }
      return value
    }
    
    companion object {
      /**
       * Seven cells: 0 for the flag site, 1 for the bootstrap handle, 2 to 6 for the error sites.
       */
      val cells = AtomicReferenceArray<CallSiteLinker?>(7)
      
      // Only the first stored link of a cell is kept
      fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
        cells.compareAndSet(cell, null, CallSiteLinker(value, error))
        // Reading the cell back returns the stored holder even when this call lost the
        // compareAndSet.
        return cells.get(cell)!!
      }
      
      /**
       * arguments are passed to the bootstrap as lookup, name and requested MethodType, in that
       * order.
       */
      fun site(bootstrap: MethodHandle, vararg arguments: Any): Any {
        try {
          val made = bootstrap.invokeWithArguments(*arguments)
          if (made !is CallSite) {
            throw ClassCastException()
          }
          // arguments[2] is the requested MethodType; a call site whose target has any other type
          // is refused.
          if (made.target.type() != arguments[2]) {
            throw WrongMethodTypeException()
          }
          return made
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }
      
      fun constant(bootstrap: MethodHandle, vararg arguments: Any): Any? {
        try {
          if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java) {
            throw BootstrapMethodError()
          }
          return MethodHandles.identity(arguments[2] as Class<*>).invoke(bootstrap.invokeWithArguments(*arguments))
        } catch (error: Error) {
          throw error
        } catch (thrown: Throwable) {
          throw BootstrapMethodError(thrown)
        }
      }
      
      /**
       * Turns a reflective failure into a LinkageError so bootstrapHandle can cache it like other
       * link errors.
       */
      fun failure(thrown: ReflectiveOperationException): LinkageError {
        val cause = thrown.cause
        // A LinkageError already in the cause chain's first link is returned as-is rather than
        // wrapped.
        if (cause is LinkageError) {
          return cause
        }
        // IncompatibleClassChangeError is the default; the checks below replace it for the three
        // reflective cases they match.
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
        // The cause is the reflective exception's own cause when it has one, otherwise that
        // exception itself.
        error.initCause(thrown.cause ?: thrown)
        return error
      }
      
      /**
       * Always throws; the RuntimeException return type only lets callers write throw pass(x), so
       * the compiler treats the branch as ending.
       */
      fun pass(thrown: Throwable): RuntimeException {
        throw thrown
      }
    }
  }
}
