/*
 * Implements the kotlinx.serialization serializer for SessionSettings, which has 16 elements. The
 * `init` block first fills a string table. It then builds the descriptor from element names
 * decoded out of that table and marks each element required or optional. `childSerializers`,
 * `deserialize` and the descriptor all use the same element order, so index N means the same field
 * in each of them. `deserialize` reads elements either in order or by asking the decoder for
 * indices, records each element read as one bit of a bitmask, and passes that mask with the values
 * to the SessionSettings constructor, while `serialize` hands the writing to
 * `SessionSettings.writeSelf`. Several checks in `deserialize` go through method-handle call sites
 * that are linked on first use and cached, along with any linkage error, in the shared
 * `CallSiteLinker.cells` array.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.config

import com.jetbrains.codeWithMe.session.Capability

import java.lang.invoke.CallSite
import java.lang.invoke.MethodHandle
import java.lang.invoke.MethodHandles
import java.lang.invoke.MethodType
import java.lang.invoke.WrongMethodTypeException
import java.util.concurrent.atomic.AtomicReferenceArray
import kotlin.DeprecationLevel
import kotlin.ReplaceWith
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
import com.jetbrains.rd.ide.model.x

/**
 * A singleton, so the descriptor and both string arrays are built once, in `init`, and shared by
 * every use of this serializer.
 */
@OptIn(InternalSerializationApi::class)
@Deprecated(level = DeprecationLevel.HIDDEN, message = "This synthesized declaration should not be used directly", replaceWith = ReplaceWith(expression = ""))
object ModelSerializer : GeneratedSerializer<SessionSettings> {
   /**
    * Filled in order by the two unpacking loops in `init`; `decodeString` reads one slot by index
    * and requires that slot to be non-null.
    */
   private val encodedStrings: Array<String?> = arrayOfNulls(20)
   /**
    * Cache parallel to `encodedStrings`: a null slot means that entry has not been decoded yet,
    * and a filled slot is returned unchanged by later `decodeString` calls.
    */
   private val decodedStrings: Array<String?> = arrayOfNulls(20)

   /**
    * Assigned once at the end of `init`; its element indices 0 to 15 are the ones `deserialize`
    * switches on and the positions used in `childSerializers`.
    */
   override val descriptor: SerialDescriptor

   init {
      // Only the low 32 bits are used, because every `decodeString` call below passes
      // `key.toInt()`.
      val key = 66137755986364L
      // Unpacks the length-prefixed string table
      var count = 0
      // `count` is shared by both loops, so the second table's entries follow the first table's in
      // `encodedStrings`, and the combined count must stay within the array's 20 slots or the
      // store throws.
      var packed = ""
      var packedLength = packed.length
      // The first segment has a fixed length; each later segment is preceded by one character
      // whose code gives that segment's length.
      var segmentLength = 7
      var offset = -1
      // Walk-through: `offset` starts at -1 and is raised to 0, so the first segment covers 0
      // until 7 and `offset` then becomes 7; if the character at 7 had code 5, the next pass skips
      // it and takes 8 until 13, leaving `offset` at 13.
      while (true) {
         // The first table is decoded with the key 69; the second loop uses 100.
         offset++
         encodedStrings[count++] = decodeSegment(packed.substring(offset, offset + segmentLength), 69)
         offset += segmentLength
         if (offset >= packedLength) {
            break
         }
         // Read only after the bounds check, so a table that ends exactly after a segment stops
         // without reading past its end.
         segmentLength = packed[offset].code
      }
      // Second table, with the same layout but a first segment of fixed length 8, written after
      // the first table's entries.
      packed = ""
      packedLength = packed.length
      segmentLength = 8
      offset = -1
      while (true) {
         offset++
         encodedStrings[count++] = decodeSegment(packed.substring(offset, offset + segmentLength), 100)
         offset += segmentLength
         if (offset >= packedLength) {
            break
         }
         segmentLength = packed[offset].code
      }

      // The arguments are the serial name (decoded from the table), this serializer, and the
      // element count; the count must match both the 16 `addElement` calls and the size of
      // `childSerializers`.
      val built = PluginGeneratedSerialDescriptor(
         decodeString(-445375860 + -((-30424) and 0xFFFF), 445375860 + 18198, key.toInt()),
         this,
         16
      )
      // The second argument of `addElement` is `isOptional`: only elements 0, 1, 2, 5 and 6 are
      // added as required, and all the rest, including the non-null Boolean at index 7, are
      // optional.
      built.addElement(decodeString(-445375860 + -((-30423) and 0xFFFF), -445375860 - 17239, key.toInt()), false)
      built.addElement(decodeString(-445375860 + -((-30422) and 0xFFFF), 445375860 + ((-32078) and 0xFFFF), key.toInt()), false)
      built.addElement(decodeString(-445375860 + -((-30421) and 0xFFFF), -445375860 - 18547, key.toInt()), false)
      built.addElement(decodeString(-445375860 + -((-30420) and 0xFFFF), 445375860 + 11993, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30435) and 0xFFFF), 445375860 + 22174, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30434) and 0xFFFF), 445375860 + 25678, key.toInt()), false)
      built.addElement(decodeString(-445375860 + -((-30433) and 0xFFFF), -445375860 - 16755, key.toInt()), false)
      built.addElement(decodeString(-445375860 + -((-30432) and 0xFFFF), 445375860 + 19221, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30431) and 0xFFFF), 445375860 + 27739, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30430) and 0xFFFF), 445375860 + 13067, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30429) and 0xFFFF), 445375860 + 28829, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30428) and 0xFFFF), 445375860 + 7517, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30443) and 0xFFFF), 445375860 + ((-31525) and 0xFFFF), key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30442) and 0xFFFF), -445375860 - 23717, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30441) and 0xFFFF), -445375860 - 9551, key.toInt()), true)
      built.addElement(decodeString(-445375860 + -((-30440) and 0xFFFF), 445375860 + 31966, key.toInt()), true)
      // Assigned only after all 16 elements are added, so no other code sees a partly built
      // descriptor.
      descriptor = built
   }

   /**
    * The array order must match the descriptor indices: position 2 handles the ConnectionMode
    * element, positions 5 and 6 the required endpoints, and the `.nullable` wrappers cover the
    * elements that may hold null.
    */
   override fun childSerializers(): Array<KSerializer<*>> {
      return arrayOf(
         String.serializer(),
         String.serializer(),
         ConnectionMode.serializer(),
         String.serializer().nullable,
         String.serializer().nullable,
         EndpointSerializer,
         EndpointSerializer,
         Boolean.serializer(),
         ListSerializer(EndpointSerializer).nullable,
         EndpointSerializer.nullable,
         WorkspaceLayoutSerializer.nullable,
         SetSerializer(Capability.serializer()).nullable,
         Boolean.serializer().nullable,
         String.serializer().nullable,
         MapSerializer(String.serializer(), String.serializer()).nullable,
         String.serializer().nullable
      )
   }

   /**
    * Either path fills the same local slots and sets bit N of `seen` for each element N it reads,
    * then builds SessionSettings from them.
    */
   override fun deserialize(decoder: Decoder): SessionSettings {
      // Passed as the second argument to each linked call site below.
      val key = 127668386323391L
      val descriptor = this.descriptor
      var reading = true
      // Presence mask in which bit N stands for element N; for example, reading only elements 0
      // and 5 leaves it at 0x21, and a full sequential read leaves 0xFFFF.
      var seen = 0
      var firstText: String? = null
      var secondText: String? = null
      var mode: ConnectionMode? = null
      var thirdText: String? = null
      var fourthText: String? = null
      var firstEndpoint: Endpoint? = null
      var secondEndpoint: Endpoint? = null
      // When non-null, every element is read in order and the structure is left open
      val flowKey = linkString(-2870811401131918288L, key)
      var flag = false
      var endpoints: List<Endpoint>? = null
      var optionalEndpoint: Endpoint? = null
      var layout: WorkspaceLayout? = null
      var capabilities: Set<Capability>? = null
      var optionalFlag: Boolean? = null
      var fifthText: String? = null
      var properties: Map<String, String>? = null
      var sixthText: String? = null
      // Cleared only when the index loop exits through the `flowKey` branch, in which case
      // `endStructure` is skipped.
      var endsStructure = true
      // Every read below goes through this composite decoder, and it is closed at most once, after
      // the loop.
      val composite: CompositeDecoder = decoder.beginStructure(descriptor)
      // True when `flowKey` is non-null or when the format reports through `decodeSequentially`
      // that it supplies all elements in descriptor order with no index lookup.
      val readAll = try {
         flowKey != null || composite.decodeSequentially()
      } catch (e: UnknownFieldException) {
         // The caught exception goes through `linkSequentialFailure`, whose result is thrown and
         // caught at once, and is then handed to `linkSequentialRethrow`, whose result is what
         // leaves the method; either linked call may also throw on its own.
         val relinked = try {
            throw linkSequentialFailure(e, -2871624410596289415L, key)
         } catch (inner: UnknownFieldException) {
            inner
         }
         throw linkSequentialRethrow(relinked, -2871624410596289415L, key)
      }

      // The sequential path reads every index from 0 to 15 in turn without calling
      // `decodeElementIndex`, so all 16 bits of `seen` end up set.
      if (readAll) {
         // Required elements 0, 1 and 7 are read with primitive calls; nullable elements use
         // `decodeNullableSerializableElement` with their inner serializer.
         firstText = composite.decodeStringElement(descriptor, 0)
         seen = seen or 0x1
         secondText = composite.decodeStringElement(descriptor, 1)
         seen = seen or 0x2
         // The current local value, null at this point, is passed as the previous value that a
         // format may merge into.
         mode = composite.decodeSerializableElement(descriptor, 2, ConnectionMode.serializer(), mode)
         seen = seen or 0x4
         thirdText = composite.decodeNullableSerializableElement(descriptor, 3, String.serializer(), thirdText)
         seen = seen or 0x8
         fourthText = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), fourthText)
         seen = seen or 0x10
         firstEndpoint = composite.decodeSerializableElement(descriptor, 5, EndpointSerializer, firstEndpoint)
         seen = seen or 0x20
         secondEndpoint = composite.decodeSerializableElement(descriptor, 6, EndpointSerializer, secondEndpoint)
         seen = seen or 0x40
         flag = composite.decodeBooleanElement(descriptor, 7)
         seen = seen or 0x80
         endpoints = composite.decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializer), endpoints)
         seen = seen or 0x100
         optionalEndpoint = composite.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, optionalEndpoint)
         seen = seen or 0x200
         layout = composite.decodeNullableSerializableElement(descriptor, 10, WorkspaceLayoutSerializer, layout)
         seen = seen or 0x400
         capabilities = composite.decodeNullableSerializableElement(descriptor, 11, SetSerializer(Capability.serializer()), capabilities)
         seen = seen or 0x800
         optionalFlag = composite.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
         seen = seen or 0x1000
         fifthText = composite.decodeNullableSerializableElement(descriptor, 13, String.serializer(), fifthText)
         seen = seen or 0x2000
         properties = composite.decodeNullableSerializableElement(
            descriptor, 14, MapSerializer(String.serializer(), String.serializer()), properties
         )
         seen = seen or 0x4000
         sixthText = composite.decodeNullableSerializableElement(descriptor, 15, String.serializer(), sixthText)
         seen = seen or 0x8000
         // After a sequential read, the loop below is skipped only when `flowKey` is null; when it
         // is non-null, `reading` stays true and the loop exits at once through its `flowKey`
         // branch.
         try {
            if (flowKey == null) {
               reading = false
            }
         } catch (e: UnknownFieldException) {
            throw linkLoopFailure(e, -2871624410596289415L, key)
         }
      }

      // Index-driven path for formats that send elements in any order or leave some out.
      while (true) {
         try {
            if (!reading) {
               break
            }
         } catch (e: UnknownFieldException) {
            throw linkLoopFailure(e, -2871624410596289415L, key)
         }
         // Returns the next element index, or -1 once the structure has no more elements.
         val index = composite.decodeElementIndex(descriptor)
         // When `flowKey` is non-null, the loop stops after a single index request and marks the
         // structure as not ended.
         try {
            if (flowKey != null) {
               endsStructure = false
               break
            }
         } catch (e: UnknownFieldException) {
            val relinked = try {
               throw linkIndexFailure(e, -2871624410596289415L, key)
            } catch (inner: UnknownFieldException) {
               inner
            }
            throw linkIndexRethrow(relinked, -2871624410596289415L, key)
         }
         // -1 ends the loop. An index seen twice is read again and overwrites the earlier value
         // while its bit stays set, and any index outside 0 to 15 throws `UnknownFieldException`.
         when (index) {
            -1 -> reading = false
            // Each branch passes its prior local value as the previous value, so a repeated
            // collection or object element reaches the format together with what was read before.
            0 -> {
               firstText = composite.decodeStringElement(descriptor, 0)
               seen = seen or 0x1
            }
            1 -> {
               secondText = composite.decodeStringElement(descriptor, 1)
               seen = seen or 0x2
            }
            2 -> {
               mode = composite.decodeSerializableElement(descriptor, 2, ConnectionMode.serializer(), mode)
               seen = seen or 0x4
            }
            3 -> {
               thirdText = composite.decodeNullableSerializableElement(descriptor, 3, String.serializer(), thirdText)
               seen = seen or 0x8
            }
            4 -> {
               fourthText = composite.decodeNullableSerializableElement(descriptor, 4, String.serializer(), fourthText)
               seen = seen or 0x10
            }
            5 -> {
               firstEndpoint = composite.decodeSerializableElement(descriptor, 5, EndpointSerializer, firstEndpoint)
               seen = seen or 0x20
            }
            6 -> {
               secondEndpoint = composite.decodeSerializableElement(descriptor, 6, EndpointSerializer, secondEndpoint)
               seen = seen or 0x40
            }
            7 -> {
               flag = composite.decodeBooleanElement(descriptor, 7)
               seen = seen or 0x80
            }
            8 -> {
               endpoints = composite.decodeNullableSerializableElement(descriptor, 8, ListSerializer(EndpointSerializer), endpoints)
               seen = seen or 0x100
            }
            9 -> {
               optionalEndpoint = composite.decodeNullableSerializableElement(descriptor, 9, EndpointSerializer, optionalEndpoint)
               seen = seen or 0x200
            }
            10 -> {
               layout = composite.decodeNullableSerializableElement(descriptor, 10, WorkspaceLayoutSerializer, layout)
               seen = seen or 0x400
            }
            11 -> {
               capabilities = composite.decodeNullableSerializableElement(
                  descriptor, 11, SetSerializer(Capability.serializer()), capabilities
               )
               seen = seen or 0x800
            }
            12 -> {
               optionalFlag = composite.decodeNullableSerializableElement(descriptor, 12, Boolean.serializer(), optionalFlag)
               seen = seen or 0x1000
            }
            13 -> {
               fifthText = composite.decodeNullableSerializableElement(descriptor, 13, String.serializer(), fifthText)
               seen = seen or 0x2000
            }
            14 -> {
               properties = composite.decodeNullableSerializableElement(
                  descriptor, 14, MapSerializer(String.serializer(), String.serializer()), properties
               )
               seen = seen or 0x4000
            }
            15 -> {
               sixthText = composite.decodeNullableSerializableElement(descriptor, 15, String.serializer(), sixthText)
               seen = seen or 0x8000
            }
            else -> throw UnknownFieldException(index)
         }
      }

      // `endStructure` runs only when the loop ended normally, on -1 or after a sequential read
      // with no `flowKey`.
      if (endsStructure) {
         composite.endStructure(descriptor)
      }
      // Arguments: the presence mask first, then the 16 values in descriptor order, then a
      // trailing null.
      return SessionSettings(
         seen,
         firstText,
         secondText,
         mode,
         thirdText,
         fourthText,
         firstEndpoint,
         secondEndpoint,
         flag,
         endpoints,
         optionalEndpoint,
         layout,
         capabilities,
         optionalFlag,
         fifthText,
         properties,
         sixthText,
         null
      )
   }

   /**
    * Writing is bracketed by `beginStructure` and `endStructure` on the same descriptor, with the
    * element writes done by `SessionSettings.writeSelf` in between.
    */
   override fun serialize(encoder: Encoder, value: SessionSettings) {
      val descriptor = this.descriptor
      val composite: CompositeEncoder = encoder.beginStructure(descriptor)
      // Must run before `endStructure`, because the composite encoder accepts element writes only
      // while it is open.
      SessionSettings.writeSelf(value, composite, descriptor)
      composite.endStructure(descriptor)
   }

   /**
    * Returns its argument unchanged.
    */
   private fun unwrap(e: UnknownFieldException): UnknownFieldException {
      return e
   }

   // Reverses the per-character XOR applied to a packed table segment
   private fun decodeSegment(segment: String, key: Int): String {
      // Works on a copy of the characters; the loop body runs before its check, so the segment
      // must hold at least one character.
      val chars = segment.toCharArray()
      var index = 0
      do {
         // The mask repeats every 7 positions, so position 8 uses the mask for case 1, and each
         // character is XORed with the table key combined with that mask.
         val mask = when (index % 7) {
            0 -> 32
            1 -> 101
            2 -> 30
            3 -> 110
            4 -> 29
            5 -> 52
            else -> 65
         }
         chars[index] = (chars[index].code xor (key xor mask)).toChar()
         index++
      } while (index < chars.size)
      // Interned, so equal entries share one String instance.
      return String(chars).intern()
   }

   // Decodes a string table entry once and caches the result
   private fun decodeString(selector: Int, mix: Int, key: Int): String {
      // The selector is mixed with the key and the constant and then cut to 16 bits; the result
      // must land in 0 to 19 or the array access throws.
      val index = (selector xor key xor 0x38db) and 0xffff
      // Decoding happens only on the first request for a slot; later calls return the cached
      // string.
      if (decodedStrings[index] == null) {
         // The slot must already be filled by `init`, or `!!` throws.
         val chars = encodedStrings[index]!!.toCharArray()
         // The base comes from a 256-case table keyed by the low byte of the first encoded
         // character; because of `and 0xff`, the `else` branch covers only the value 255.
         val base = when (chars[0].code and 0xff) {
            0 -> 129
            1 -> 187
            2 -> 248
            3 -> 247
            4 -> 34
            5 -> 157
            6 -> 17
            7 -> 93
            8 -> 139
            9 -> 138
            10 -> 96
            11 -> 81
            12 -> 65
            13 -> 112
            14 -> 116
            15 -> 226
            16 -> 241
            17 -> 190
            18 -> 4
            19 -> 53
            20 -> 224
            21 -> 59
            22 -> 101
            23 -> 204
            24 -> 235
            25 -> 27
            26 -> 153
            27 -> 111
            28 -> 115
            29 -> 7
            30 -> 102
            31 -> 94
            32 -> 52
            33 -> 159
            34 -> 103
            35 -> 49
            36 -> 131
            37 -> 149
            38 -> 231
            39 -> 54
            40 -> 20
            41 -> 63
            42 -> 249
            43 -> 137
            44 -> 244
            45 -> 88
            46 -> 239
            47 -> 175
            48 -> 18
            49 -> 238
            50 -> 21
            51 -> 127
            52 -> 11
            53 -> 236
            54 -> 161
            55 -> 61
            56 -> 218
            57 -> 223
            58 -> 180
            59 -> 120
            60 -> 89
            61 -> 146
            62 -> 156
            63 -> 232
            64 -> 110
            65 -> 172
            66 -> 225
            67 -> 198
            68 -> 166
            69 -> 42
            70 -> 170
            71 -> 43
            72 -> 154
            73 -> 182
            74 -> 19
            75 -> 228
            76 -> 16
            77 -> 8
            78 -> 178
            79 -> 145
            80 -> 155
            81 -> 2
            82 -> 221
            83 -> 181
            84 -> 202
            85 -> 24
            86 -> 176
            87 -> 233
            88 -> 9
            89 -> 12
            90 -> 167
            91 -> 83
            92 -> 1
            93 -> 46
            94 -> 173
            95 -> 229
            96 -> 140
            97 -> 143
            98 -> 186
            99 -> 99
            100 -> 35
            101 -> 48
            102 -> 67
            103 -> 197
            104 -> 222
            105 -> 195
            106 -> 174
            107 -> 98
            108 -> 50
            109 -> 82
            110 -> 210
            111 -> 109
            112 -> 33
            113 -> 132
            114 -> 220
            115 -> 104
            116 -> 107
            117 -> 162
            118 -> 106
            119 -> 164
            120 -> 208
            121 -> 150
            122 -> 211
            123 -> 122
            124 -> 134
            125 -> 39
            126 -> 92
            127 -> 230
            128 -> 57
            129 -> 160
            130 -> 200
            131 -> 37
            132 -> 124
            133 -> 76
            134 -> 31
            135 -> 79
            136 -> 40
            137 -> 252
            138 -> 183
            139 -> 242
            140 -> 165
            141 -> 215
            142 -> 199
            143 -> 58
            144 -> 113
            145 -> 251
            146 -> 171
            147 -> 227
            148 -> 136
            149 -> 118
            150 -> 144
            151 -> 78
            152 -> 119
            153 -> 141
            154 -> 185
            155 -> 245
            156 -> 255
            157 -> 148
            158 -> 5
            159 -> 68
            160 -> 14
            161 -> 125
            162 -> 74
            163 -> 73
            164 -> 44
            165 -> 130
            166 -> 100
            167 -> 30
            168 -> 217
            169 -> 47
            170 -> 163
            171 -> 142
            172 -> 28
            173 -> 179
            174 -> 69
            175 -> 80
            176 -> 90
            177 -> 135
            178 -> 15
            179 -> 60
            180 -> 23
            181 -> 97
            182 -> 51
            183 -> 194
            184 -> 184
            185 -> 201
            186 -> 3
            187 -> 206
            188 -> 70
            189 -> 45
            190 -> 66
            191 -> 121
            192 -> 86
            193 -> 254
            194 -> 219
            195 -> 55
            196 -> 95
            197 -> 108
            198 -> 77
            199 -> 207
            200 -> 243
            201 -> 71
            202 -> 105
            203 -> 147
            204 -> 205
            205 -> 26
            206 -> 75
            207 -> 91
            208 -> 169
            209 -> 158
            210 -> 117
            211 -> 196
            212 -> 193
            213 -> 114
            214 -> 192
            215 -> 234
            216 -> 133
            217 -> 152
            218 -> 72
            219 -> 41
            220 -> 56
            221 -> 213
            222 -> 237
            223 -> 177
            224 -> 25
            225 -> 212
            226 -> 126
            227 -> 64
            228 -> 188
            229 -> 84
            230 -> 203
            231 -> 246
            232 -> 240
            233 -> 62
            234 -> 87
            235 -> 189
            236 -> 168
            237 -> 0
            238 -> 250
            239 -> 38
            240 -> 216
            241 -> 32
            242 -> 253
            243 -> 29
            244 -> 36
            245 -> 191
            246 -> 10
            247 -> 6
            248 -> 214
            249 -> 22
            250 -> 85
            251 -> 151
            252 -> 128
            253 -> 123
            254 -> 209
            else -> 13
         }
         // Both running keys come from this seed and the table base: the low byte gives the key
         // for even positions, and the second byte gives the key for odd positions.
         val seed = mix xor key
         // Subtraction wraps into 0 to 255; for example, a seed low byte of 10 with base 34 gives
         // -24, which becomes 232.
         var low = (seed and 0xff) - base
         if (low < 0) {
            low += 256
         }
         var high = ((seed and 0xffff) ushr 8) - base
         if (high < 0) {
            high += 256
         }
         // The first character picks the base and is then decoded like every other position.
         for (position in chars.indices) {
            // Even positions use `low` and odd positions use `high`, so the two halves of the
            // string each follow their own chain of keys.
            if (position % 2 == 0) {
               chars[position] = (chars[position].code xor low).toChar()
               // After each character, the key is rotated right by 3 bits within a byte and XORed
               // with the decoded character, so every later key on that parity depends on all
               // earlier decoded characters.
               low = (((low ushr 3) or (low shl 5)) xor chars[position].code) and 0xff
            } else {
               chars[position] = (chars[position].code xor high).toChar()
               high = (((high ushr 3) or (high shl 5)) xor chars[position].code) and 0xff
            }
         }
         // There is no lock; two threads can both decode the same slot, but both compute the same
         // interned string, so whichever write lands last leaves the same value.
         decodedStrings[index] = String(chars).intern()
      }
      // Always non-null here, because the slot was either cached earlier or filled just above.
      return decodedStrings[index]!!
   }

   /**
    * Uses cell 0. On first use it builds a call site through the bootstrap handle with the target
    * type `(long, long) -> String`; if linking fails, the stored error is rethrown on this and
    * every later call.
    */
   private fun linkString(first: Long, second: Long): String? {
      // `keep` lets only the first stored result win, so threads racing here all end up with the
      // same call site or error.
      var linked = CallSiteLinker.cells.get(0)
      if (linked == null) {
         linked = try {
            CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null)
         } catch (error: LinkageError) {
            CallSiteLinker.keep(0, null, error)
         }
      }
      try {
         // The result type is checked with `invokeExact`, so the target type must match exactly,
         // which `CallSiteLinker.site` already verifies.
         return (linked.get() as CallSite).target.invokeExact(first, second) as String?
      } catch (thrown: Throwable) {
         // Any throwable from the target, including checked ones, is rethrown unchanged through
         // `pass`.
         throw CallSiteLinker.pass(thrown)
      }
   }

   /**
    * Uses cell 1. It looks up the static method of `x` with the bootstrap signature and caches the
    * handle, which every other `link` method then uses.
    */
   private fun linkHandle(): MethodHandle {
      var linked = CallSiteLinker.cells.get(1)
      if (linked == null) {
         linked = try {
            // `findStatic` reports missing or inaccessible methods as reflective exceptions, which
            // `failure` turns into the matching LinkageError before they are stored.
            CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(x::class.java, "", bootstrapType()), null)
         } catch (error: ReflectiveOperationException) {
            // The stored error is thrown by `get` below, so a lookup failure reaches every caller,
            // not only the first.
            CallSiteLinker.keep(1, null, CallSiteLinker.failure(error))
         } catch (error: LinkageError) {
            CallSiteLinker.keep(1, null, error)
         }
      }
      return linked.get() as MethodHandle
   }

   /**
    * Builds `(Lookup, String, MethodType) -> CallSite`, the standard shape of an invokedynamic
    * bootstrap method.
    */
   private fun bootstrapType(): MethodType {
      val parameters = arrayOf<Class<*>>(MethodHandles.Lookup::class.java, String::class.java, MethodType::class.java)
      return MethodType.methodType(CallSite::class.java, parameters)
   }

   /**
    * Builds the target type for `linkString`, with two primitive `long` parameters and a String
    * result.
    */
   private fun stringType(): MethodType {
      val parameters = arrayOf<Class<*>>(java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(String::class.java, parameters)
   }

   /**
    * Uses cell 2 and the type from `unknownFieldType`, and otherwise follows `linkString`; the
    * four methods after it use cells 3 to 6, so each call site is linked and cached separately.
    */
   private fun linkSequentialFailure(thrown: Any?, first: Long, second: Long): UnknownFieldException {
      var linked = CallSiteLinker.cells.get(2)
      if (linked == null) {
         linked = try {
            CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", unknownFieldType()), null)
         } catch (error: LinkageError) {
            CallSiteLinker.keep(2, null, error)
         }
      }
      try {
         return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as UnknownFieldException
      } catch (failure: Throwable) {
         throw CallSiteLinker.pass(failure)
      }
   }

   /**
    * Builds `(Object, long, long) -> UnknownFieldException`, the exact type that each of the
    * exception-handling call sites must have.
    */
   private fun unknownFieldType(): MethodType {
      val parameters = arrayOf<Class<*>>(Any::class.java, java.lang.Long.TYPE, java.lang.Long.TYPE)
      return MethodType.methodType(UnknownFieldException::class.java, parameters)
   }

   /**
    * Same pattern as `linkSequentialFailure`, but stored in cell 3.
    */
   private fun linkSequentialRethrow(thrown: Any?, first: Long, second: Long): UnknownFieldException {
      var linked = CallSiteLinker.cells.get(3)
      if (linked == null) {
         linked = try {
            CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", unknownFieldType()), null)
         } catch (error: LinkageError) {
            CallSiteLinker.keep(3, null, error)
         }
      }
      try {
         return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as UnknownFieldException
      } catch (failure: Throwable) {
         throw CallSiteLinker.pass(failure)
      }
   }

   /**
    * Same pattern as `linkSequentialFailure`, but stored in cell 4.
    */
   private fun linkIndexFailure(thrown: Any?, first: Long, second: Long): UnknownFieldException {
      var linked = CallSiteLinker.cells.get(4)
      if (linked == null) {
         linked = try {
            CallSiteLinker.keep(4, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", unknownFieldType()), null)
         } catch (error: LinkageError) {
            CallSiteLinker.keep(4, null, error)
         }
      }
      try {
         return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as UnknownFieldException
      } catch (failure: Throwable) {
         throw CallSiteLinker.pass(failure)
      }
   }

   /**
    * Same pattern as `linkSequentialFailure`, but stored in cell 5.
    */
   private fun linkIndexRethrow(thrown: Any?, first: Long, second: Long): UnknownFieldException {
      var linked = CallSiteLinker.cells.get(5)
      if (linked == null) {
         linked = try {
            CallSiteLinker.keep(5, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", unknownFieldType()), null)
         } catch (error: LinkageError) {
            CallSiteLinker.keep(5, null, error)
         }
      }
      try {
         return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as UnknownFieldException
      } catch (failure: Throwable) {
         throw CallSiteLinker.pass(failure)
      }
   }

   /**
    * Same pattern as `linkSequentialFailure`, but stored in cell 6.
    */
   private fun linkLoopFailure(thrown: Any?, first: Long, second: Long): UnknownFieldException {
      var linked = CallSiteLinker.cells.get(6)
      if (linked == null) {
         linked = try {
            CallSiteLinker.keep(6, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", unknownFieldType()), null)
         } catch (error: LinkageError) {
            CallSiteLinker.keep(6, null, error)
         }
      }
      try {
         return (linked.get() as CallSite).target.invokeExact(thrown, first, second) as UnknownFieldException
      } catch (failure: Throwable) {
         throw CallSiteLinker.pass(failure)
      }
   }

   // Lazily links call sites through the bootstrap method and remembers linkage failures
   private class CallSiteLinker(val value: Any?, val error: LinkageError?) {

      /**
       * A stored error wins over the value, so a site that failed to link fails the same way each
       * time it is used.
       */
      fun get(): Any? {
         if (error != null) {
            throw error
         }
         return value
      }

      companion object {
         /**
          * Seven slots: 0 for the string site, 1 for the bootstrap handle, and 2 to 6 for the
          * exception sites; each slot is written at most once.
          */
         val cells = AtomicReferenceArray<CallSiteLinker>(7)

         /**
          * `compareAndSet` installs the new holder only if the slot is still empty, and the method
          * then returns whatever the slot holds, which may have been stored by another thread.
          */
         fun keep(cell: Int, value: Any?, error: LinkageError?): CallSiteLinker {
            cells.compareAndSet(cell, null, CallSiteLinker(value, error))
            return cells.get(cell)
         }

         /**
          * The arguments are the lookup, the name and the requested MethodType, so `arguments[2]`
          * is the type the call site's target must have.
          */
         fun site(bootstrap: MethodHandle, vararg arguments: Any?): Any {
            // Errors pass through unchanged, while any other throwable, including the cast and
            // type checks below, is wrapped in BootstrapMethodError, as JVM linkage does for
            // invokedynamic.
            try {
               val made = bootstrap.invokeWithArguments(*arguments)
               if (made !is CallSite) {
                  throw ClassCastException()
               }
               // Needed because callers use `invokeExact`, which fails unless the target type
               // matches the requested one exactly.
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

         /**
          * Rejects a bootstrap method unless it takes at least two parameters with a Lookup first,
          * then converts the bootstrap's result through an identity handle for the class in
          * `arguments[2]`.
          */
         fun constant(bootstrap: MethodHandle, vararg arguments: Any?): Any? {
            try {
               if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup::class.java
               ) {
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
          * Turns a reflective exception into the LinkageError the JVM would raise; if the cause is
          * already a LinkageError, that cause is returned as it is.
          */
         fun failure(thrown: ReflectiveOperationException): LinkageError {
            if (thrown.cause is LinkageError) {
               return thrown.cause as LinkageError
            }
            // IncompatibleClassChangeError is the default, and the checks below replace it for
            // illegal access, a missing method or a missing field.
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
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(if (thrown.cause == null) thrown else thrown.cause)
            return error
         }

         /**
          * Always rethrows its argument; the declared return type only lets callers write `throw
          * pass(x)` so that the branch visibly ends.
          */
         fun pass(thrown: Throwable): RuntimeException {
            throw thrown
         }
      }
   }
}
