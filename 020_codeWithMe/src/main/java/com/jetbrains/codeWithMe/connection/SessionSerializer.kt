/*
 * Converts SessionSettings to and from kotlinx.serialization encoders through a 16-element
 * descriptor whose serial name and element names are built when the object is initialized.
 * Initialization runs in declaration order. The string arrays and typeTable are filled first, then
 * the init block unpacks chunked text into strings, and only after that can decodeString turn
 * entries into names for the descriptor. deserialize reads elements either in order or by index,
 * records each element it sees as one bit of an Int, and passes that mask with the values to the
 * SessionSettings constructor, while serialize hands field writing to SessionSettings.write$Self.
 * Element indices must line up across the descriptor, childSerializers and deserialize.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package com.jetbrains.codeWithMe.connection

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
 * A stateless singleton apart from its lazily filled string cache; DeprecationLevel.HIDDEN makes
 * it unresolvable from Kotlin source, so callers reach it only through the serialization
 * machinery.
 */
@Suppress("NAME_SHADOWING")
@InternalSerializationApi
@OptIn(ExperimentalStdlibApi::class)
@Deprecated(message = "This synthesized declaration should not be used directly", level = DeprecationLevel.HIDDEN)
object SessionSerializer : GeneratedSerializer<SessionSettings> {
  /**
   * Raw table entries, filled in chunk order by the init loop; at most 20 fit, and decodeString
   * indexes into this array.
   */
  private val strings = arrayOfNulls<String>(size = 20)
  /**
   * Per-index cache of decodeString results, so each entry is decoded once and later calls return
   * the same interned String.
   */
  private val decodedCache = arrayOfNulls<String>(size = 20)

  /**
   * Looked up by the low byte of an entry's first char to get the base subtracted from both key
   * bytes in decodeString; it must be initialized before the init block, which property
   * declaration order guarantees.
   */
  private val typeTable: IntArray = intArrayOf(
    17, 188, 61, 126, 67, 116, 185, 58, 89, 241, 87, 11, 152, 176, 22, 193, 212, 147, 8, 70, 203,
    46, 114, 79, 54, 111, 169, 217, 207, 186, 104, 248, 103, 39, 229, 137, 2, 143, 179, 21, 85,
    26, 76, 182, 119, 81, 242, 33, 135, 83, 156, 219, 73, 218, 196, 197, 122, 253, 136, 30, 149,
    112, 140, 230, 82, 65, 52, 109, 4, 220, 162, 38, 249, 56, 153, 24, 128, 213, 63, 161, 14, 238,
    201, 0, 129, 252, 91, 25, 5, 177, 187, 94, 27, 34, 77, 57, 167, 170, 225, 12, 172, 23, 155,
    55, 141, 92, 69, 216, 31, 199, 127, 189, 251, 35, 173, 42, 178, 44, 20, 49, 16, 214, 233, 200,
    145, 47, 163, 227, 237, 107, 108, 6, 221, 204, 93, 98, 180, 247, 48, 13, 254, 90, 105, 80, 51,
    9, 250, 236, 224, 118, 166, 245, 151, 175, 50, 226, 134, 66, 41, 159, 222, 19, 7, 234, 206,
    174, 205, 123, 113, 18, 133, 232, 62, 215, 239, 84, 102, 231, 3, 154, 243, 130, 209, 183, 1,
    240, 71, 75, 168, 95, 29, 96, 124, 60, 148, 64, 43, 190, 164, 40, 86, 146, 138, 59, 68, 131,
    110, 36, 37, 115, 150, 101, 228, 165, 192, 117, 10, 139, 125, 194, 235, 210, 208, 100, 132,
    53, 121, 181, 195, 72, 28, 202, 160, 120, 191, 246, 157, 88, 211, 15, 142, 223, 78, 244, 171,
    74, 106, 184, 198, 99, 45, 144, 97, 158, 32,
  )

  /**
   * Assigned exactly once in init, after strings is populated, because the serial name and element
   * names come from decodeString.
   */
  override val descriptor: SerialDescriptor

  init {
    // Fill the string table from two blobs of length-prefixed chunks, each chunk XOR-masked
    val chunkMask = intArrayOf(5, 54, 8, 55, 12, 13, 4)
    // count is the next free slot in strings; offset starts at -1 because every pass increments it
    // before reading.
    var count = 0
    var blob = ""
    // The first chunk of each blob has a fixed length (7 here, 8 for the second blob) and no
    // length prefix; later chunks take their length from the char just before them.
    var chunkLength = 7
    var key = 121
    var offset = -1
    var secondBlob = false
    // Each pass reads one chunk, stores it, then either reads the next chunk's length char or
    // moves to the second blob; for example, after a 7-char chunk at 0..6, offset becomes 7,
    // blob[7] supplies the next length n, and the next pass reads from 8 to 8+n.
    while (true) {
      offset++
      val chars = blob.substring(offset, offset + chunkLength).toCharArray()
      for (pos in chars.indices) {
        // The mask cycles every 7 positions and is combined with the per-blob key, so with key 121
        // position 0 is XORed with 121 xor 5 = 124 and position 7 uses the same value again.
        chars[pos] = (chars[pos].code xor (key xor chunkMask[pos % 7])).toChar()
      }
      // intern() lets equal table strings share one instance.
      strings[count++] = chars.concatToString().intern()
      offset += chunkLength
      // Ending exactly at the blob's end means no length char follows, so the blob is finished.
      if (offset < blob.length) {
        chunkLength = blob[offset].code
        continue
      }
      // Exits after the second blob is used up; the first time through, it switches to the second
      // blob's starting length and key.
      if (secondBlob) break
      secondBlob = true
      blob = ""
      chunkLength = 8
      key = 118
      offset = -1
    }

    // elementsCount must equal the number of addElement calls that follow; each call takes the
    // next index, so the order of these calls fixes the indices used in childSerializers and
    // deserialize.
    descriptor = PluginGeneratedSerialDescriptor(
      serialName = decodeString(i = 1493233769, keyBits = -1493215663, seed = 58425933342754.toInt()),
      generatedSerializer = this,
      elementsCount = 16,
    ).apply {
      // Elements 0, 1, 2, 5 and 6 are the only ones marked non-optional; every other element may
      // be absent from the input.
      this.addElement(
        name = decodeString(i = 1493233774, keyBits = -1493209895, seed = 58425933342754.toInt()),
        isOptional = false,
      )
      this.addElement(
        name = decodeString(i = 1493233775, keyBits = -1493205802, seed = 58425933342754.toInt()),
        isOptional = false,
      )
      this.addElement(
        name = decodeString(i = 1493233772, keyBits = 1493208609, seed = 58425933342754.toInt()),
        isOptional = false,
      )
      this.addElement(
        name = decodeString(i = 1493233773, keyBits = 1493221879, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233762, keyBits = 1493234636, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233763, keyBits = -1493218102, seed = 58425933342754.toInt()),
        isOptional = false,
      )
      this.addElement(
        name = decodeString(i = 1493233760, keyBits = -1493206783, seed = 58425933342754.toInt()),
        isOptional = false,
      )
      this.addElement(
        name = decodeString(i = 1493233761, keyBits = 1493216995, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233766, keyBits = -1493210277, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233767, keyBits = -1493231406, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233764, keyBits = -1493208909, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233765, keyBits = -1493234104, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233786, keyBits = -1493220184, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233787, keyBits = -1493228857, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233784, keyBits = 1493228816, seed = 58425933342754.toInt()),
        isOptional = true,
      )
      this.addElement(
        name = decodeString(i = 1493233785, keyBits = -1493218059, seed = 58425933342754.toInt()),
        isOptional = true,
      )
    }
  }

  /**
   * Defers to the interface default; SessionSettings takes no type arguments here.
   */
  override fun typeParametersSerializers(): Array<KSerializer<*>> =
      super.typeParametersSerializers()

  /**
   * Position i holds the serializer for descriptor element i, and the types and nullability must
   * match the decode calls in deserialize, for example a non-null Boolean at 7 and a nullable
   * Boolean at 12.
   */
  override fun childSerializers(): Array<KSerializer<*>> {
    val childSerializers = arrayOf<KSerializer<*>>(
      StringSerializer,
      StringSerializer,
      SessionAddress.serializer(),
      StringSerializer.nullable,
      StringSerializer.nullable,
      StringSerializer,
      StringSerializer,
      BooleanSerializer,
      ArrayListSerializer(StringSerializer).nullable,
      StringSerializer.nullable,
      SessionModeSerializer.nullable,
      LinkedHashSetSerializer(SessionCapability.serializer()).nullable,
      BooleanSerializer.nullable,
      StringSerializer.nullable,
      LinkedHashMapSerializer(StringSerializer, StringSerializer).nullable,
      StringSerializer.nullable,
    )

    return childSerializers
  }


  /**
   * Absent elements keep their defaults: null for everything except local7, which stays false.
   */
  override fun deserialize(decoder: Decoder): SessionSettings {
    val descriptor = descriptor

    val compositeDecoder = decoder.beginStructure(descriptor)

    // bit n is set once element n has been read
    var seenFields = 0
    // One local per element, typed nullable so an element that never arrives can still be passed
    // on as null.
    var local0: String? = null
    var local1: String? = null
    var local2: SessionAddress? = null
    var local3: String? = null
    var local4: String? = null
    var local5: String? = null
    var local6: String? = null
    var local7: Boolean = false
    var local8: List<String?>? = null
    var local9: String? = null
    var local10: SessionMode? = null
    var local11: Set<SessionCapability?>? = null
    var local12: Boolean? = null
    var local13: String? = null
    var local14: Map<String, String>? = null
    var local15: String? = null

    // When the format promises every element in declaration order, indices are not read and all 16
    // elements are decoded in one pass.
    if (compositeDecoder.decodeSequentially()) {
      // all elements come in declaration order
      local0 = compositeDecoder.decodeStringElement(descriptor = descriptor, index = 0)
      local1 = compositeDecoder.decodeStringElement(descriptor = descriptor, index = 1)
      // previousValue lets the decoder merge with a value that has already been read; on the
      // sequential path it is always null.
      local2 = compositeDecoder.decodeSerializableElement(
        descriptor = descriptor,
        index = 2,
        deserializer = SessionAddress.serializer(),
        previousValue = local2,
      )
      local3 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 3,
        deserializer = StringSerializer,
        previousValue = local3,
      )
      local4 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 4,
        deserializer = StringSerializer,
        previousValue = local4,
      )
      local5 = compositeDecoder.decodeStringElement(descriptor = descriptor, index = 5)
      local6 = compositeDecoder.decodeStringElement(descriptor = descriptor, index = 6)
      local7 = compositeDecoder.decodeBooleanElement(descriptor = descriptor, index = 7)
      local8 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 8,
        deserializer = ArrayListSerializer(StringSerializer),
        previousValue = local8,
      )
      local9 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 9,
        deserializer = StringSerializer,
        previousValue = local9,
      )
      local10 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 10,
        deserializer = SessionModeSerializer,
        previousValue = local10,
      )
      local11 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 11,
        deserializer = LinkedHashSetSerializer(SessionCapability.serializer()),
        previousValue = local11,
      )
      local12 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 12,
        deserializer = BooleanSerializer,
        previousValue = local12,
      )
      local13 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 13,
        deserializer = StringSerializer,
        previousValue = local13,
      )
      local14 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 14,
        deserializer = LinkedHashMapSerializer(StringSerializer, StringSerializer),
        previousValue = local14,
      )
      local15 = compositeDecoder.decodeNullableSerializableElement(
        descriptor = descriptor,
        index = 15,
        deserializer = StringSerializer,
        previousValue = local15,
      )
      // 0xffff sets bits 0 through 15, marking all 16 elements as present.
      seenFields = seenFields or 0xffff
    } else {
      mainLoop@ while (true) {
        // The format chooses the order, so elements can arrive in any sequence, and a repeated
        // index decodes again and overwrites the local.
        val index = compositeDecoder.decodeElementIndex(descriptor)

        when (index) {
          // DECODE_DONE is the decoder's end-of-structure signal, so it is the only normal way out
          // of the loop.
          CompositeDecoder.DECODE_DONE -> {
            break@mainLoop
          }

          0 -> {
            local0 = compositeDecoder.decodeStringElement(
              descriptor = descriptor,
              index = 0,
            )
            // Bit n of seenFields matches element n, so element 5 sets 0x20 and element 15 sets
            // 0x8000; with only the required elements present the mask is 0x67.
            seenFields = seenFields or 0x1
          }

          1 -> {
            local1 = compositeDecoder.decodeStringElement(
              descriptor = descriptor,
              index = 1,
            )
            seenFields = seenFields or 0x2
          }

          2 -> {
            local2 = compositeDecoder.decodeSerializableElement(
              descriptor = descriptor,
              index = 2,
              deserializer = SessionAddress.serializer(),
              previousValue = local2,
            )
            seenFields = seenFields or 0x4
          }

          3 -> {
            local3 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 3,
              deserializer = StringSerializer,
              previousValue = local3,
            )
            seenFields = seenFields or 0x8
          }

          4 -> {
            local4 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 4,
              deserializer = StringSerializer,
              previousValue = local4,
            )
            seenFields = seenFields or 0x10
          }

          5 -> {
            local5 = compositeDecoder.decodeStringElement(
              descriptor = descriptor,
              index = 5,
            )
            seenFields = seenFields or 0x20
          }

          6 -> {
            local6 = compositeDecoder.decodeStringElement(
              descriptor = descriptor,
              index = 6,
            )
            seenFields = seenFields or 0x40
          }

          7 -> {
            local7 = compositeDecoder.decodeBooleanElement(
              descriptor = descriptor,
              index = 7,
            )
            seenFields = seenFields or 0x80
          }

          8 -> {
            local8 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 8,
              deserializer = ArrayListSerializer(StringSerializer),
              previousValue = local8,
            )
            seenFields = seenFields or 0x100
          }

          9 -> {
            local9 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 9,
              deserializer = StringSerializer,
              previousValue = local9,
            )
            seenFields = seenFields or 0x200
          }

          10 -> {
            local10 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 10,
              deserializer = SessionModeSerializer,
              previousValue = local10,
            )
            seenFields = seenFields or 0x400
          }

          11 -> {
            local11 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 11,
              deserializer = LinkedHashSetSerializer(SessionCapability.serializer()),
              previousValue = local11,
            )
            seenFields = seenFields or 0x800
          }

          12 -> {
            local12 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 12,
              deserializer = BooleanSerializer,
              previousValue = local12,
            )
            seenFields = seenFields or 0x1000
          }

          13 -> {
            local13 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 13,
              deserializer = StringSerializer,
              previousValue = local13,
            )
            seenFields = seenFields or 0x2000
          }

          14 -> {
            local14 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 14,
              deserializer = LinkedHashMapSerializer(StringSerializer, StringSerializer),
              previousValue = local14,
            )
            seenFields = seenFields or 0x4000
          }

          15 -> {
            local15 = compositeDecoder.decodeNullableSerializableElement(
              descriptor = descriptor,
              index = 15,
              deserializer = StringSerializer,
              previousValue = local15,
            )
            seenFields = seenFields or 0x8000
          }

          else -> throw UnknownFieldException(index)
        }
      }
    }

    // endStructure must follow the last element read so the decoder can consume the closing part
    // of the structure.
    compositeDecoder.endStructure(descriptor)

    // The mask comes first, then the 16 values in element order, and null fills the trailing
    // constructor parameter.
    return SessionSettings(
      seenFields,
      local0,
      local1,
      local2,
      local3,
      local4,
      local5,
      local6,
      local7,
      local8,
      local9,
      local10,
      local11,
      local12,
      local13,
      local14,
      local15,
      null,
    )
  }


  /**
   * beginStructure and endStructure bracket the write; write$Self emits the fields themselves
   * against the same descriptor.
   */
  override fun serialize(encoder: Encoder, value: SessionSettings) {
    val descriptor = descriptor
    val compositeEncoder = encoder.beginStructure(descriptor)

    SessionSettings.`write$Self`(value, compositeEncoder, descriptor)

    compositeEncoder.endStructure(descriptor)
  }

  // Decrypts and caches entry (i ^ seed ^ 0x5848) of the string table
  private fun decodeString(i: Int, keyBits: Int, seed: Int): String {
    // Infix xor and "and" bind left to right, so the value is ((i xor seed) xor 22600) and 0xffff;
    // the result must fall within 0 until 20, the size of both arrays.
    val index = i xor seed xor 22600 and 0xffff
    if (decodedCache[index] == null) {
      val charArray = strings[index]!!.toCharArray()
      // getOrElse returns 255 only when the masked byte is past the end of typeTable.
      val keyInternal = typeTable.getOrElse(charArray[0].code and 0xff) { 255 }

      // The low byte of keyBits xor seed seeds the key for even positions, and the next byte seeds
      // the key for odd positions, each less keyInternal modulo 256; for example, a low byte of
      // 0x10 with keyInternal 0x20 gives -0x10, which wraps to 0xF0.
      val mixed = keyBits xor seed
      var evenKey = (mixed and 0xff) - keyInternal
      if (evenKey < 0) evenKey += 0x100
      var oddKey = ((mixed and 0xffff) ushr 8) - keyInternal
      if (oddKey < 0) oddKey += 0x100

      for (charArrayIdx in charArray.indices) {
        val c = charArray[charArrayIdx]
        // Even and odd positions use separate keys, so position 0, including the first char that
        // chose keyInternal, is decoded with evenKey.
        if ((charArrayIdx % 2) == 0) {
          charArray[charArrayIdx] = (c.code xor evenKey).toChar()
          // The key rotates right by 3 within 8 bits and is then XORed with the char just decoded,
          // so each key depends on the decoded text; for example, a key of 0x01 rotates to 0x20,
          // and after decoding 'A' (0x41) it becomes 0x61.
          evenKey = (evenKey ushr 3 or (evenKey shl 5) xor charArray[charArrayIdx].code) and 0xff
        } else {
          charArray[charArrayIdx] = (c.code xor oddKey).toChar()
          oddKey = (oddKey ushr 3 or (oddKey shl 5) xor charArray[charArrayIdx].code) and 0xff
        }
      }

      // The decoded result is stored only once for each index; later calls skip the loop entirely.
      decodedCache[index] = (charArray.concatToString()).intern()
    }
    return decodedCache[index]!!
  }
}
